#!/bin/sh
# Makes the TLS material for the licence server stand-in (LicenseServerStandIn, which always
# refuses) so the unchanged client can reach https://license-api.example on 127.0.0.1:
#   <outdir>/license-server.p12      self-signed key + cert, CN/SAN license-api.example (changeit)
#   <outdir>/license-truststore.jks  that certificate as a trusted entry (changeit)
#   <outdir>/license-hosts           "127.0.0.1 license-api.example" for -Djdk.net.hosts.file
# Idempotent: existing files are kept; the truststore is rebuilt only when the p12 is new or
# the truststore is missing. Uses the JDK's keytool ($JAVA_HOME/bin/keytool if JAVA_HOME is set).
set -eu

if [ "$#" -ne 1 ]; then
    echo "usage: $0 <outdir>" >&2
    exit 2
fi
out=$1
host=license-api.example
pass=changeit
keytool=${JAVA_HOME:+$JAVA_HOME/bin/}keytool
p12=$out/license-server.p12
jks=$out/license-truststore.jks
hosts=$out/license-hosts

mkdir -p "$out"
fresh=no

if [ ! -f "$p12" ]; then
    rm -f "$p12.tmp"
    "$keytool" -genkeypair -noprompt -alias license-server \
        -keyalg RSA -keysize 2048 -sigalg SHA256withRSA -validity 3650 \
        -dname "CN=$host" -ext "SAN=dns:$host" -ext "EKU=serverAuth" \
        -storetype PKCS12 -keystore "$p12.tmp" -storepass "$pass" -keypass "$pass"
    mv "$p12.tmp" "$p12"
    fresh=yes
fi

if [ "$fresh" = yes ] || [ ! -f "$jks" ]; then
    rm -f "$jks" "$jks.tmp" "$out/license-server.crt"
    "$keytool" -exportcert -rfc -alias license-server \
        -storetype PKCS12 -keystore "$p12" -storepass "$pass" -file "$out/license-server.crt"
    "$keytool" -importcert -noprompt -alias "$host" -file "$out/license-server.crt" \
        -storetype JKS -keystore "$jks.tmp" -storepass "$pass"
    mv "$jks.tmp" "$jks"
fi

if [ ! -f "$hosts" ]; then
    printf '127.0.0.1 %s\n' "$host" > "$hosts.tmp"
    mv "$hosts.tmp" "$hosts"
fi
