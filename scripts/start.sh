#!/bin/bash
# Builds, then starts the IDE with the plug-in installed and the cloud stand-in running on port 8960.
set -euo pipefail
ROOT=$(cd "$(dirname "$0")/.." && pwd)
cd "$ROOT"
mvn -B -q package
STANDIN_PORT=${STANDIN_PORT:-8960} exec scripts/with-standin.sh scripts/run-ide.sh "$@"
