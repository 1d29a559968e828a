#!/usr/bin/env bash
# Builds Security and runs every test (Robolectric on the JVM) against the local XMPP server.
set -euo pipefail
cd "$(dirname "$0")/.."
bash tools/prosody.sh
trap 'bash tools/prosody.sh stop' EXIT
mvn -B test "$@"
