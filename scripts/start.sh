#!/usr/bin/env bash
# Starts the app as README says: the panel stand-in (stubs/panel.py) on 127.0.0.1 and MainActivity
# under Robolectric pointed at it. Arguments: the commands (';'-separated; empty reads standard input),
# then any extra Maven -D options such as -Dvelririx.tv=true or -Dvelririx.screen=w1280dp-h720dp-land.
set -euo pipefail
cd "$(dirname "$0")/.."
port=${PANEL_PORT:-8765}
python3 stubs/panel.py serve --port "$port" 2>/tmp/velririx-panel.log &
panel=$!
trap 'kill $panel 2>/dev/null' EXIT
sleep 1
commands=${1:-}; shift || true
mvn -q -B -DskipTests test-compile exec:exec@run -Dvelririx.panel.url="http://127.0.0.1:$port" -Dcommands="$commands" "$@"
