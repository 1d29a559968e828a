#!/usr/bin/env bash
# Starts (or stops: `prosody.sh stop`) the local XMPP server the runs and tests use: Debian's prosody
# with tools/prosody.cfg.lua, a certificate for localhost made here, and a trust store the test JVM reads.
set -euo pipefail
cd "$(dirname "$0")/.."
DIR=$PWD/target/prosody
if [ -f "$DIR/prosody.pid" ]; then kill "$(cat "$DIR/prosody.pid")" 2>/dev/null || true; sleep 1; fi
[ "${1:-start}" = stop ] && exit 0
rm -rf "$DIR" && mkdir -p "$DIR/data"
openssl req -x509 -newkey rsa:2048 -nodes -days 30 -subj /CN=localhost \
  -addext "subjectAltName=DNS:localhost,DNS:*.localhost,IP:127.0.0.1" \
  -keyout "$DIR/localhost.key" -out "$DIR/localhost.crt" 2>/dev/null
rm -f "$DIR/truststore.p12"
keytool -importcert -noprompt -alias localhost -file "$DIR/localhost.crt" \
  -keystore "$DIR/truststore.p12" -storetype PKCS12 -storepass changeit >/dev/null
sed "s#@DIR@#$DIR#g" tools/prosody.cfg.lua > "$DIR/prosody.cfg.lua"
nohup prosody --config "$DIR/prosody.cfg.lua" >"$DIR/stdout.log" 2>&1 &
for _ in $(seq 1 50); do
  if (exec 3<>/dev/tcp/127.0.0.1/15281) 2>/dev/null; then echo "prosody listening on https://localhost:15281"; exit 0; fi
  sleep 0.2
done
echo "prosody did not start:" >&2; cat "$DIR/stdout.log" "$DIR/prosody.err" >&2 2>/dev/null; exit 1
