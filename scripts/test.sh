#!/usr/bin/env bash
# Builds the app and runs its tests (Robolectric) against the backend in server/, which it starts
# and stops. Extra arguments go to Maven, e.g. -Dtest=StartTest.
set -eu
cd "$(dirname "$0")/.."
bash server/start.sh
trap 'bash server/stop.sh' EXIT
# Maven resolves the AARs' classes before any phase runs: a first call unzips them.
mvn -B -q -DskipAars initialize
mvn -B test "$@"
