#!/usr/bin/env bash
# Builds Security and runs every test (Robolectric on the JVM).
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -B test "$@"
