#!/usr/bin/env bash
# Starts the stand-in server in run/ with the built SelmeTix jar in run/plugins/; the console reads standard input.
# Build first with `mvn -B verify` (or `mvn -B package -DskipTests`).
set -euo pipefail
cd "$(dirname "$0")"
mkdir -p run/plugins
cp plugin/target/SelmeTix.jar run/plugins/SelmeTix.jar
cd run
exec java ${SELMETIX_OPTS:-} -jar ../stubs/server/target/standin-server-1.0.0-all.jar "$@"
