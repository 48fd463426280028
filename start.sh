#!/usr/bin/env bash
# The start: builds the app, then runs it in its host (Robolectric) with the stand-ins of stubs/
# (src/start/java/store/ra3i/vpos/StartApp.kt), inside a network namespace of its own that has
# only loopback, so nothing the app does can leave the machine. Needs root (unshare).
# Usage: bash start.sh [seconds]   (default 20). The window is saved to target/start/screen.png.
set -euo pipefail
cd "$(dirname "$0")"
# online once: dependencies, plugins and surefire's JUnit provider, which the offline run uses
mvn -B -q test -Dtest=NoSuchTest -Dsurefire.failIfNoSpecifiedTests=false
exec unshare -n bash -c "ip link set lo up && mvn -o -B -q surefire:test -Dtest=StartApp -Dstart.seconds=${1:-20}"
