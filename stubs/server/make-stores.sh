#!/bin/sh
# Makes the key stores of the stand-in server (a stand-in for the app's relay and licence
# servers, which can't be had), run from the project root:
#   stubs/server/server.p12       the server's self-signed key and certificate (PKCS12,
#                                 password "stand-in", alias "server")
#   src/main/res/raw/truststore   that certificate, for the app (BKS, password
#                                 "TRUSTSTORE_PASSWORD", which AppState.loadTrustStore uses)
# The BKS store needs the BouncyCastle provider jar, taken from the local Maven repository
# (or given as BCPROV=<jar>). The certificate is valid from 2020 for about 49 years, so that a
# machine whose clock differs still accepts it.
set -e
cd "$(dirname "$0")/../.."
BCPROV=${BCPROV:-$(find "$HOME/.m2/repository/org/bouncycastle" -name 'bcprov-jdk18on-*.jar' | sort | tail -n 1)}
[ -f "$BCPROV" ] || { echo "no bcprov jar found; set BCPROV=<path>" >&2; exit 1; }
tmp=$(mktemp -d)
trap 'rm -rf "$tmp"' EXIT

rm -f stubs/server/server.p12 src/main/res/raw/truststore
keytool -genkeypair -alias server -keyalg RSA -keysize 2048 -startdate 2020/01/01 -validity 18000 \
    -dname "CN=stand-in server" -storetype PKCS12 \
    -keystore stubs/server/server.p12 -storepass stand-in -keypass stand-in
keytool -exportcert -alias server -rfc -file "$tmp/server.crt" \
    -storetype PKCS12 -keystore stubs/server/server.p12 -storepass stand-in
keytool -importcert -noprompt -alias server -file "$tmp/server.crt" \
    -storetype BKS -providerpath "$BCPROV" \
    -providerclass org.bouncycastle.jce.provider.BouncyCastleProvider \
    -keystore src/main/res/raw/truststore -storepass TRUSTSTORE_PASSWORD
