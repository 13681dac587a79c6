#!/usr/bin/env bash
# Starts the app under Robolectric from its launcher, with the backend up, and saves the screen
# it shows as target/screen.png.
set -eu
cd "$(dirname "$0")/.."
bash scripts/test.sh -Dtest=StartTest -Dsurefire.failIfNoSpecifiedTests=false
echo "screen: $(pwd)/target/screen.png"
