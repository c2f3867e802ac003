#!/bin/bash
# Makes the stand-in server's certificate for its four hosts, a trust store holding it, and the
# hosts file that points those names at 127.0.0.1 (the test JVM's -Djdk.net.hosts.file).
# Usage: stand-in-certificate.sh DIR
set -euo pipefail
dir="$1"
[ -f "$dir/truststore.p12" ] && exit 0
keytool="${JAVA_HOME:+$JAVA_HOME/bin/}keytool"
rm -rf "$dir" && mkdir -p "$dir"
"$keytool" -genkeypair -alias stand-in -keyalg RSA -keysize 2048 -validity 3650 -dname CN=stand-in \
    -ext SAN=dns:lumenfield.example,dns:brightvale.example,dns:downloads.example,dns:credits-app.example \
    -keystore "$dir/server.p12" -storetype PKCS12 -storepass changeit -keypass changeit
"$keytool" -exportcert -rfc -alias stand-in -keystore "$dir/server.p12" -storetype PKCS12 \
    -storepass changeit -file "$dir/stand-in.pem"
echo "127.0.0.1 localhost lumenfield.example brightvale.example downloads.example credits-app.example" > "$dir/hosts"
"$keytool" -importcert -noprompt -alias stand-in -file "$dir/stand-in.pem" \
    -keystore "$dir/truststore.p12" -storetype PKCS12 -storepass changeit
