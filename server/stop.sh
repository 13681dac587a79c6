#!/usr/bin/env bash
# Stops parse-server and the Distance Matrix stand-in, and the PostgreSQL cluster if start.sh started it.
set -uo pipefail
cd "$(dirname "$(readlink -f "${BASH_SOURCE[0]}")")"

stop() { # name script
  [ -f "$1.pid" ] || return 0
  local pid; pid=$(cat "$1.pid")
  if grep -qs "$2" "/proc/$pid/cmdline"; then
    kill "$pid"
    for _ in $(seq 20); do kill -0 "$pid" 2>/dev/null || break; sleep 0.5; done
    kill -9 "$pid" 2>/dev/null
  fi
  rm -f "$1.pid"
}
stop parse-server index.js
stop distance-matrix distance-matrix.js

if [ -f .pg-started ]; then
  pg_ctlcluster 15 main stop && rm -f .pg-started
fi
echo "Backend stopped"
