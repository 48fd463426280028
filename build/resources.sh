#!/usr/bin/env bash
# The Android part of the Maven build (there is no Android SDK here; see README):
#  - each AAR's classes (and libs/*.jar) unpacked into target/classes, test-only AARs into target/test-classes;
#  - the app's and the libraries' resources and assets linked by Debian's aapt into target/app.ap_,
#    with every id of the committed R.java pinned by a values/public.xml made from it, and checked;
#  - the libraries' R classes compiled; Robolectric's test_config.properties written.
# Usage (run by Maven in generate-sources): bash build/resources.sh <target dir>
set -euo pipefail
T=$(cd "$1" && pwd); B=$(cd "$(dirname "$0")/.." && pwd)
FW=/usr/share/android-framework-res/framework-res.apk
W=$T/android
mkdir -p "$W" "$T/classes" "$T/test-classes/com/android/tools"
rm -rf "$T/classes/store" "$T/test-classes/store"   # Kotlin compiles whole; old classes would clash

list() { tr ':' '\n' < "$1" | grep -v '^$' | sort; }
list "$T/aar-main.txt" > "$W/main.lst"
list "$T/aar-test.txt" | comm -23 - "$W/main.lst" > "$W/test.lst"

# 1. unpack the AARs (again only when the lists change)
if ! cmp -s "$W/main.lst" "$W/aar.stamp" 2>/dev/null || [ ! -d "$T/classes/androidx" ] || [ ! -d "$T/test-classes/androidx" ]; then
  rm -rf "$W/aar"; mkdir -p "$W/aar"
  while read -r aar; do
    d="$W/aar/$(basename "$aar" .aar)"; mkdir -p "$d"; unzip -qo "$aar" -d "$d"
    for j in "$d/classes.jar" "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$T/classes" -x 'META-INF/*.SF' 'META-INF/*.RSA'; done
    if [ -d "$d/res" ]; then  # what aapt 1 (API 29) cannot take, rewritten
      find "$d/res" -maxdepth 1 -type d -regex '.*-v\(3[0-9]\|[4-9][0-9]\)\(-.*\)?$' -exec rm -rf {} +
      find "$d/res" -path '*/values*' -name '*.xml' -exec perl -pi -e '
        s/<id name=/<item type="id" name=/g; s/<attr format="[^"]*" name="android:/<attr name="android:/g;
        s/<dimen name="([^"]*)">([^<]*%)<\/dimen>/<item type="dimen" name="$1">$2<\/item>/g;
        s/<attr name="android:lStar"\/>/<attr name="android_lStar" format="float"\/>/g' {} +
      case "$d" in */material-*) find "$d/res" -path '*/layout*' -name '*.xml' -exec perl -pi -e 's/"\@id\//"\@+id\//g' {} + ;; esac
    fi
  done < "$W/main.lst"
  while read -r aar; do
    d="$W/test-aar/$(basename "$aar" .aar)"; mkdir -p "$d"; unzip -qo "$aar" -d "$d"
    for j in "$d/classes.jar" "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$T/test-classes" -x 'META-INF/*.SF' 'META-INF/*.RSA'; done
  done < "$W/test.lst"
  cp "$W/main.lst" "$W/aar.stamp"
fi

# 2. the app's resources, with public.xml made from the committed R.java
rm -rf "$W/res" "$W/gen" "$W/sym"; mkdir -p "$W/gen" "$W/sym"; cp -r "$B/src/main/res" "$W/res"
awk '/static final class [a-z]+ *\{/ { t = $5 }
     /public static int [A-Za-z0-9_]+=[0-9]+;/ { sub(/;.*/, ""); split($4, kv, "="); n = kv[1];
       if (t == "style") gsub(/_/, ".", n); printf "  <public type=\"%s\" name=\"%s\" id=\"0x%08x\"/>\n", t, n, kv[2] }' \
  "$B/src/main/java/store/ra3i/vpos/R.java" > "$W/public.lst"
{ echo '<?xml version="1.0" encoding="utf-8"?>'; echo '<resources>'; cat "$W/public.lst"; echo '</resources>'; } > "$W/res/values/public.xml"

pkgs=(); dirs=()
for d in "$W"/aar/*/; do
  [ -d "$d/res" ] || continue; dirs+=(-S "$d/res")
  if [ -s "$d/R.txt" ]; then pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"); fi
done
aapt package -f -m --auto-add-overlay -M "$B/src/main/AndroidManifest.xml" -S "$W/res" "${dirs[@]}" \
  -A "$B/src/main/assets" -I "$FW" -F "$T/app.ap_" -J "$W/gen" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" --output-text-symbols "$W/sym"

# 3. every committed id must come out as given
awk 'NR == FNR { have[$2 " " $3 " " $4]; next }
     { match($0, /type="[^"]*"/); t = substr($0, RSTART + 6, RLENGTH - 7); match($0, /name="[^"]*"/)
       n = substr($0, RSTART + 6, RLENGTH - 7); gsub(/\./, "_", n); match($0, /id="[^"]*"/); id = substr($0, RSTART + 4, RLENGTH - 5)
       if (!((t " " n " " id) in have)) { print "R.java id not kept: " t "/" n " " id; bad = 1 } }
     END { exit bad }' "$W/sym/R.txt" "$W/public.lst"

# 4. the libraries' R classes (the app's R is the committed R.java)
rm -f "$W/gen/store/ra3i/vpos/R.java"
find "$W/gen" -name R.java > "$W/r.lst"
javac -nowarn -encoding UTF-8 -d "$T/classes" @"$W/r.lst"

printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=store.ra3i.vpos\n' \
  "$T/app.ap_" "$B/src/main/AndroidManifest.xml" > "$T/test-classes/com/android/tools/test_config.properties"

# 5. for runs and tests: a hosts file that points the update host at this machine, and a
#    self-signed certificate for the update server stand-in (stubs/servers), trusted by the test JVM
N=$T/stub-net; mkdir -p "$N"
printf '127.0.0.1 localhost updates.example\n::1 localhost\n' > "$N/hosts"
if [ ! -f "$N/truststore.jks" ]; then
  keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 30 -dname CN=updates.example \
    -ext SAN=dns:updates.example -keystore "$N/server.jks" -storepass changeit -keypass changeit -noprompt 2>/dev/null
  keytool -exportcert -alias stub -keystore "$N/server.jks" -storepass changeit -file "$N/stub.crt" 2>/dev/null
  keytool -importcert -noprompt -alias stub -file "$N/stub.crt" -keystore "$N/truststore.jks" -storepass changeit 2>/dev/null
fi
