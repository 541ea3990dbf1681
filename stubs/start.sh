#!/usr/bin/env bash
# start.sh - the README's start command: starts the splicer stand-in (stubs/Splicer.java) on
# 127.0.0.1, then the app as its host runs it (AppStart: main under Robolectric), and prints what
# the screens show. Run from anywhere: bash stubs/start.sh [S179|S185|S124]   (S179 by default)
set -euo pipefail
cd "$(dirname "$0")/.."
log=$(mktemp)
java stubs/Splicer.java "${1:-S179}" > "$log" 2>&1 &
splicer=$!
trap 'kill $splicer 2>/dev/null; wait $splicer 2>/dev/null || true; rm -f "$log"' EXIT
until grep -q "^Splicer stand-in" "$log"; do
    kill -0 $splicer 2>/dev/null || { cat "$log"; exit 1; }
    sleep 0.2
done
head -1 "$log"
PATH="$PWD/stubs:$PATH" mvn -q -B test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
echo "== The stand-in was sent:"
tail -n +2 "$log"
