#!/usr/bin/env bash
# Makes the stand-in server's key and certificate (for every *.messaging.example name of the seed)
# and a trust store holding that certificate, which the app's JVM trusts.
set -euo pipefail
dir=$1
[ -f "$dir/trust.p12" ] && exit 0
mkdir -p "$dir"
keytool -genkeypair -keystore "$dir/server.p12" -storetype PKCS12 -storepass changeit -alias stc \
    -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=*.messaging.example" \
    -ext "SAN=dns:*.messaging.example" -noprompt
keytool -exportcert -keystore "$dir/server.p12" -storepass changeit -alias stc -file "$dir/server.crt"
keytool -importcert -keystore "$dir/trust.p12" -storetype PKCS12 -storepass changeit -alias stc \
    -file "$dir/server.crt" -noprompt
