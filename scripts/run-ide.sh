#!/bin/bash
# Launch the Eclipse IDE workbench assembled in runtime/target/plugins (by `mvn package`).
#   APP   application id (default org.eclipse.ui.ide.workbench; tests: com.prirovio.pack.ui.tests.uitest)
#   WS    workspace dir (default work/workspace)
# Extra args are passed to Eclipse (e.g. -clean, -console, -vmargs is NOT supported here: use JAVA_OPTS).
set -euo pipefail
PROTO=$(cd "$(dirname "$0")/.." && pwd)
RT=$PROTO/runtime/target
APP=${APP:-org.eclipse.ui.ide.workbench}
WS=${WS:-$PROTO/work/workspace}
CONF=$PROTO/work/configuration-${APP}
export HOME=${ECLIPSE_HOME_DIR:-$PROTO/work/home}   # keep ~/.eclipse, ~/.cache, GTK settings out of the real home
mkdir -p "$HOME" "$WS"
java "$PROTO/scripts/GenConfig.java" "$RT/plugins" "$CONF" "$APP"
OSGI=$(ls "$RT"/plugins/org.eclipse.osgi-*.jar)
LAUNCHER=$(ls "$RT"/plugins/org.eclipse.equinox.launcher-*.jar)
exec java ${JAVA_OPTS:-} \
  -Dosgi.framework="file:$OSGI" \
  -jar "$LAUNCHER" \
  -install "$RT" \
  -configuration "file:$CONF/" \
  -user "file:$PROTO/work/user/" \
  -data "$WS" \
  -consoleLog \
  "$@"
