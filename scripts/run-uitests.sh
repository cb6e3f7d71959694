#!/bin/bash
# Run the JUnit tests inside a real IDE workbench under a private Xvfb; exit code = number of failed tests.
#   usage: scripts/run-uitests.sh   (after `mvn package`)
#   JAVA_OPTS="-Dpack.tests.classes=SignInTest,PluginTest" to choose test classes
set -euo pipefail
PROTO=$(cd "$(dirname "$0")/.." && pwd)
WS=${WS:-$PROTO/work/ws-uitest}
rm -rf "$WS"
APP=com.prirovio.pack.ui.tests.uitest WS="$WS" exec xvfb-run -a -s "-screen 0 1400x900x24" "$PROTO/scripts/run-ide.sh" "$@"
