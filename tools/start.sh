#!/usr/bin/env bash
# The start command: starts the local XMPP server and runs MainActivity under Robolectric
# (src/test/java/im/bridge/StartApp.kt). A demo account is registered through the sign-in screen and
# the chat list it lands on is saved as target/screenshot.png.
set -euo pipefail
cd "$(dirname "$0")/.."
bash tools/prosody.sh
trap 'bash tools/prosody.sh stop' EXIT
mvn -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false "$@"
