#!/usr/bin/env bash
# Starts the local backend: PostgreSQL 15 + PostGIS (cheappe DB), the Distance Matrix
# stand-in on 127.0.0.1:1338 and parse-server on http://127.0.0.1:1337/parse. Idempotent; run as root.
set -euo pipefail
cd "$(dirname "$(readlink -f "${BASH_SOURCE[0]}")")"

# --- PostgreSQL ---
[ -d /etc/postgresql/15/main ] || pg_createcluster 15 main
if ! pg_ctlcluster 15 main status >/dev/null 2>&1; then
  pg_ctlcluster 15 main start
  touch .pg-started            # tells stop.sh to stop the cluster again
fi
pg() { (cd / && runuser -u postgres -- psql -v ON_ERROR_STOP=1 -qAt "$@"); }
[ "$(pg -c "SELECT 1 FROM pg_roles WHERE rolname='cheappe'")" = 1 ] ||
  pg -c "CREATE ROLE cheappe LOGIN PASSWORD 'cheappe'"
[ "$(pg -c "SELECT 1 FROM pg_database WHERE datname='cheappe'")" = 1 ] ||
  pg -c "CREATE DATABASE cheappe OWNER cheappe"
pg -d cheappe -c "SET client_min_messages = warning; CREATE EXTENSION IF NOT EXISTS postgis"

# --- node processes ---
[ -d node_modules ] || npm ci --no-audit --no-fund
running() { [ -f "$1.pid" ] && grep -qs "$2" "/proc/$(cat "$1.pid")/cmdline"; }
launch() { # name script
  running "$1" "$2" && return 0
  setsid node "$2" >"$1.log" 2>&1 </dev/null &
  echo $! >"$1.pid"
}
launch distance-matrix ../stubs/distance-matrix.js
launch parse-server index.js

# --- wait until healthy and the config is loaded ---
for _ in $(seq 60); do
  if curl -fsS http://127.0.0.1:1337/parse/health 2>/dev/null | grep -q '"ok"' &&
     grep -q 'cheappe config loaded' parse-server.log &&
     curl -fsS 'http://127.0.0.1:1338/maps/api/distancematrix/json?origins=0,0&destinations=0,0' >/dev/null 2>&1; then
    echo "Backend up: http://127.0.0.1:1337/parse (distance matrix on :1338)"
    exit 0
  fi
  running parse-server index.js && running distance-matrix distance-matrix.js || break
  sleep 1
done
echo "Backend did not come up; log tails:" >&2
tail -n 30 parse-server.log distance-matrix.log >&2 || true
exit 1
