-- Local XMPP server for Security's runs and tests (Debian's prosody 0.12), started by tools/prosody.sh,
-- which fills in @DIR@. WebSocket at /xmpp-websocket and BOSH at /http-bind over HTTPS on 15281,
-- in-band registration, roster/presence, vCard, PEP (OMEMO), MUC at conference.localhost,
-- HTTP file share (upload slots) at upload.localhost, ping.
run_as_root = true
pidfile = "@DIR@/prosody.pid"
data_path = "@DIR@/data"
log = { info = "@DIR@/prosody.log"; error = "@DIR@/prosody.err" }
modules_enabled = {
    "roster"; "saslauth"; "tls"; "disco"; "carbons"; "pep"; "private"; "vcard_legacy";
    "version"; "uptime"; "time"; "ping"; "register"; "bosh"; "websocket"; "posix";
}
modules_disabled = { "s2s"; "offline" }
allow_registration = true
authentication = "internal_plain"
storage = "internal"
c2s_ports = { 15222 }
c2s_interfaces = { "127.0.0.1" }
http_ports = { 15280 }
http_interfaces = { "127.0.0.1" }
https_ports = { 15281 }
https_interfaces = { "127.0.0.1" }
https_certificate = "@DIR@/localhost.crt"
https_key = "@DIR@/localhost.key"
certificates = "@DIR@"
consider_websocket_secure = true
consider_bosh_secure = true
http_external_url = "https://localhost:15281/"

VirtualHost "localhost"
    ssl = { certificate = "@DIR@/localhost.crt"; key = "@DIR@/localhost.key" }

Component "conference.localhost" "muc"
    restrict_room_creation = false

Component "upload.localhost" "http_file_share"
    http_host = "localhost"
    http_external_url = "https://localhost:15281/"
    http_file_share_size_limit = 104857600
