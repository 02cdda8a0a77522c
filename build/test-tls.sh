#!/usr/bin/env bash
# test-tls.sh <dir> <java-src> [<address>] : the backend replacement's TLS setting. Every https host that
# the app's code names (*.example) is mapped to <address> (127.0.0.1) in <dir>/hosts; a self-signed certificate for them all
# (server.p12) and a trust store holding it (truststore.p12). The certificate is made once per build dir.
set -euo pipefail
D=$1
SRC=$2
ADDRESS=${3:-127.0.0.1}
HOSTS=$(grep -rhoE 'https?://[A-Za-z0-9.-]+\.example' "$SRC" | sed 's#.*//##' | sort -u)
mkdir -p "$D"
echo "$ADDRESS localhost $(echo $HOSTS)" > "$D/hosts"
[ -f "$D/truststore.p12" ] && exit 0
rm -f "$D/server.p12" "$D/server.crt"
SAN=ip:127.0.0.1,dns:localhost
for h in $HOSTS; do SAN="$SAN,dns:$h"; done
keytool -genkeypair -alias server -keyalg RSA -keysize 2048 -validity 3650 \
  -dname "CN=localhost" -ext "SAN=$SAN" \
  -keystore "$D/server.p12" -storetype PKCS12 -storepass changeit -keypass changeit -noprompt
keytool -exportcert -alias server -keystore "$D/server.p12" -storepass changeit -rfc -file "$D/server.crt"
keytool -importcert -alias backend -file "$D/server.crt" \
  -keystore "$D/truststore.p12" -storetype PKCS12 -storepass changeit -noprompt
