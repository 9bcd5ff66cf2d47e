#!/usr/bin/env bash
# Run by pom.xml (exec-maven-plugin, generate-sources) after the AARs were unpacked to target/aars (gmavenplus step).
# Usage: prepare-android.sh <project basedir> <build dir (target)>
#  1. aapt (Debian's, no Android SDK) links src/main/res with every AAR's res against
#     framework-res.apk: R.java for feed.reader.app and for every AAR package (their classes.jar hold
#     no R) into target/generated-sources/r, and target/resources.ap_ for Robolectric.
#  2. For the stand-in servers used by tests (only made when absent): target/hosts
#     (-Djdk.net.hosts.file) and target/stub-keystore.jks (key pair for www.googleapis.com) plus
#     target/stub-truststore.jks holding its certificate (-Djavax.net.ssl.trustStore), password changeit.
set -euo pipefail
base=$1
target=$2
framework=/usr/share/android-framework-res/framework-res.apk

if ! command -v aapt >/dev/null || [ ! -f "$framework" ]; then
  # A fresh machine lacks them: install (as root, as on CI and the sessions' machines).
  if [ "$(id -u)" = 0 ] && command -v apt-get >/dev/null; then
    echo "prepare-android.sh: installing Debian packages aapt and android-framework-res" >&2
    { apt-get update -q && DEBIAN_FRONTEND=noninteractive apt-get install -y -q aapt android-framework-res; } >&2
  else
    echo "prepare-android.sh: needs Debian packages aapt and android-framework-res (apt-get install -y aapt android-framework-res)" >&2
    exit 1
  fi
fi
if [ ! -f "$base/src/main/AndroidManifest.xml" ]; then
  echo "prepare-android.sh: src/main/AndroidManifest.xml is missing" >&2
  exit 1
fi

# --- 1. resources -------------------------------------------------------------------------------
res_args=(-S "$base/src/main/res")
pkgs=()
# Every unpacked AAR has an AndroidManifest.xml at its top (target/aars/<groupId>-<artifactId>-<version>/).
while IFS= read -r manifest; do
  dir=$(dirname "$manifest")
  pkg=$(sed -n 's/.*[[:space:]]package="\([^"]*\)".*/\1/p' "$manifest" | head -n 1)
  [ -n "$pkg" ] && pkgs+=("$pkg")
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then res_args+=(-S "$dir/res"); fi
done < <(find "$target/aars" -mindepth 2 -maxdepth 2 -name AndroidManifest.xml | sort)

extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)
assets=()
[ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")

gen=$target/generated-sources/r
rm -rf "$gen.tmp"
mkdir -p "$gen.tmp"
aapt package -f -m --auto-add-overlay \
  -M "$base/src/main/AndroidManifest.xml" -I "$framework" \
  "${res_args[@]}" --extra-packages "$extra" "${assets[@]}" \
  -J "$gen.tmp" -F "$target/resources.ap_"
# Keep the old R.java files (and their dates) when nothing changed: javac then skips ~35 MB of R.
if diff -rq "$gen.tmp" "$gen" >/dev/null 2>&1; then rm -rf "$gen.tmp"; else rm -rf "$gen"; mv "$gen.tmp" "$gen"; fi

# --- 2. name resolution and TLS for the stand-in servers ------------------------------------------
if [ ! -f "$target/hosts" ]; then
  printf '127.0.0.1 localhost %s\n::1 localhost\n127.0.0.1 www.googleapis.com news.example\n' \
    "$(hostname)" > "$target/hosts"
fi
if [ ! -f "$target/stub-truststore.jks" ]; then
  rm -f "$target/stub-keystore.jks" "$target/stub-cert.pem"
  if ! { keytool -genkeypair -alias googleapis -keyalg RSA -keysize 2048 -validity 3650 \
           -dname CN=www.googleapis.com -ext SAN=dns:www.googleapis.com \
           -keystore "$target/stub-keystore.jks" -storepass changeit -keypass changeit &&
         keytool -exportcert -rfc -alias googleapis -keystore "$target/stub-keystore.jks" \
           -storepass changeit -file "$target/stub-cert.pem" &&
         keytool -importcert -noprompt -alias googleapis -file "$target/stub-cert.pem" \
           -keystore "$target/stub-truststore.jks" -storepass changeit; } >"$target/keytool.log" 2>&1; then
    cat "$target/keytool.log" >&2
    rm -f "$target/stub-truststore.jks"
    exit 1
  fi
fi
