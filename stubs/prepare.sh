#!/bin/sh
# Prepares the stand-in for the campus site's servers (the *.example hosts) on this machine.
# Run from the project root; idempotent. Writes under target/stub/:
#   hosts          for -Djdk.net.hosts.file (every host the app names -> 127.0.0.1)
#   server.p12     the stub server's key (self-signed, SANs for every host), PKCS12, password changeit
#   truststore.p12 that certificate as a trusted-cert entry, for -Djavax.net.ssl.trustStore
#   server.pem     the same certificate in PEM (for curl --cacert)
#   classes/       stubs/src compiled; start with: java -cp target/stub/classes StubServer
set -e
OUT=target/stub
HOSTS="app.example files.example site.example timetable.example online-api.example home.example downloads.example"
mkdir -p "$OUT/classes"
echo "127.0.0.1 $HOSTS" > "$OUT/hosts"
if [ ! -f "$OUT/server.p12" ] || [ ! -f "$OUT/truststore.p12" ]; then
  rm -f "$OUT/server.p12" "$OUT/truststore.p12" "$OUT/server.pem"
  SAN=$(for h in $HOSTS; do printf 'dns:%s,' "$h"; done)ip:127.0.0.1
  keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=app.example" \
    -ext "SAN=$SAN" -storetype PKCS12 -keystore "$OUT/server.p12" -storepass changeit -keypass changeit >/dev/null 2>&1
  keytool -exportcert -rfc -alias stub -keystore "$OUT/server.p12" -storepass changeit -file "$OUT/server.pem" >/dev/null 2>&1
  keytool -importcert -noprompt -alias stub -file "$OUT/server.pem" -storetype PKCS12 \
    -keystore "$OUT/truststore.p12" -storepass changeit >/dev/null 2>&1
fi
javac -encoding UTF-8 -nowarn -d "$OUT/classes" $(find stubs/src -name '*.java')
