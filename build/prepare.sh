#!/bin/bash
# Unpacks the AARs that Maven copied, puts their classes on the class path, links the resources with
# Debian's aapt (R for the app, for its Kotlin package and for each library) and makes the TLS files
# that let the tests and the start reach the catalog stand-in (stubs/host) under the catalog's names.
set -e
t=$1
cd "$(dirname "$0")/.."
rm -rf "$t/aar" "$t/aar-ids"
mkdir -p "$t/aar" "$t/aar-ids/values" "$t/classes" "$t/generated-sources/r"
for f in "$t"/aar-files/*.aar; do
  d="$t/aar/$(basename "$f" .aar)"
  unzip -qo "$f" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do if [ -f "$j" ]; then unzip -qo "$j" -x 'META-INF/*' -d "$t/classes"; fi; done
done
# The old support libraries are there for uCrop's classes only.
libs=$(ls -d "$t"/aar/* | grep -v -e com.android.support -e android.arch)
res=$(for d in $libs; do if [ -d "$d/res" ]; then echo "-S $d/res"; fi; done)
sed -i -e 's/<id name=/<item type="id" name=/g' -e 's/<attr format="[a-z|]*" name="android:/<attr name="android:/g' "$t"/aar/*/res/values/values.xml
# Library layouts name the ids of other libraries.
{ echo '<resources>'; cat $(for d in $libs; do if [ -f "$d/R.txt" ]; then echo "$d/R.txt"; fi; done) | awk '$2 == "id" { print "<item type=\"id\" name=\"" $3 "\"/>" }' | sort -u; echo '</resources>'; } > "$t/aar-ids/values/ids.xml"
pkgs=$(for d in $libs; do sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml"; done | sort -u | paste -sd:)
aapt package -f -m -J "$t/generated-sources/r" -M src/main/AndroidManifest.xml -S src/main/res $res -S "$t/aar-ids" \
  --auto-add-overlay --extra-packages "com.midatec.whatsappstickers:$pkgs" -I /usr/share/android-framework-res/framework-res.apk -F "$t/resources.ap_"
tls="$t/tls"
if [ ! -f "$tls/trust.p12" ]; then
  mkdir -p "$tls"
  printf '127.0.0.1 localhost stickers.example catalog.example\n' > "$tls/hosts"
  keytool -genkeypair -alias catalog -keyalg RSA -keysize 2048 -dname CN=stickers.example -ext SAN=dns:stickers.example,dns:catalog.example \
    -validity 3650 -keystore "$tls/server.p12" -storetype PKCS12 -storepass changeit -keypass changeit
  keytool -exportcert -alias catalog -keystore "$tls/server.p12" -storepass changeit -file "$tls/catalog.crt"
  keytool -importcert -noprompt -alias catalog -file "$tls/catalog.crt" -keystore "$tls/trust.p12" -storetype PKCS12 -storepass changeit
fi
