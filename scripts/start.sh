#!/usr/bin/env bash
# Starts the content server's stand-in (stubs/server) and the app under Robolectric; the pictures
# of the screens it reaches are saved in target/screens.
set -u
cd "$(dirname "$0")/.."
python3 -m http.server 8642 --bind 127.0.0.1 --directory stubs/server >/dev/null 2>&1 &
server=$!
trap 'kill $server' EXIT
sleep 1
mvn -q -B test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false "$@"
