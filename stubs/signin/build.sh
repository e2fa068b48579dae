#!/bin/sh
# Settings for nativehost.AzureHost, the stand-in for Microsoft's sign-in service and Graph hosts, written during the
# Maven build. Usage: build.sh OUT JAVA_HOME. OUT/hosts (for -Djdk.net.hosts.file) names this machine's own names and the
# service hosts, all on 127.0.0.1; OUT/signin.p12 (for -Djavax.net.ssl.keyStore and trustStore, password changeit)
# holds a self-signed key pair whose certificate names those hosts, made again only when
# this script is newer.
set -e
out=$1; jh=$2
mkdir -p "$out"
echo "127.0.0.1 localhost $(hostname) login.microsoftonline.com graph.windows.net graph.microsoft.com" > "$out/hosts"
[ "$out/signin.p12" -nt "$0" ] || { rm -f "$out/signin.p12"; "$jh/bin/keytool" -genkeypair -alias signin -keyalg RSA -keysize 2048 -validity 3650 \
  -dname CN=login.microsoftonline.com -ext SAN=dns:login.microsoftonline.com,dns:graph.windows.net,dns:graph.microsoft.com \
  -storetype PKCS12 -keystore "$out/signin.p12" -storepass changeit -keypass changeit; }
