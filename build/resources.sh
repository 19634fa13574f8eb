#!/usr/bin/env bash
# Run by Maven (generate-sources) after the AARs are copied into $1: unpacks each, puts its
# classes into target/classes, rewrites its res/ where aapt2 allowed what Debian's aapt does not,
# and builds R.java (app and library packages) and the resource APK with aapt.
set -euo pipefail
aar=$1 target=$2
command -v aapt >/dev/null || { echo "aapt missing: apt-get install aapt android-framework-res" >&2; exit 1; }
mkdir -p "$target/classes" "$target/gen"
S="" PK=""
for f in "$aar"/*.aar; do
  d=${f%.aar}
  if [ ! -f "$d/.unpacked" ]; then
    mkdir -p "$d" && unzip -q -o "$f" -d "$d"
    [ -f "$d/classes.jar" ] && (cd "$target/classes" && unzip -q -o "$d/classes.jar" -x 'META-INF/*' || true)
    if [ -d "$d/res" ]; then
      find "$d/res" -path '*values*' -name '*.xml' -exec sed -i \
        -e 's#<id name="\([^"]*\)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
        -e 's#<attr format="[^"]*" name="android:#<attr name="android:#g' {} +
      find "$d/res" -path '*layout*' -name '*.xml' -exec sed -i 's#="@id/#="@+id/#g' {} +
    fi
    touch "$d/.unpacked"
  fi
  # Kotlin finds a library's top-level functions (lifecycleScope, Compressor's constraints) through its module file
  [ -f "$d/classes.jar" ] && (cd "$target/classes" && unzip -q -o "$d/classes.jar" 'META-INF/*.kotlin_module' 2>/dev/null || true)
  [ -d "$d/res" ] && [ -n "$(ls "$d/res")" ] && S="$S -S $d/res"
  [ -s "$d/R.txt" ] && PK="$PK:$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2)"
done
# androidx.test:monitor (an AAR that Robolectric brings) for the tests
mon=$(find "$HOME/.m2/repository/androidx/test/monitor" -name '*.aar' 2>/dev/null | sort | tail -1)
[ -n "$mon" ] && unzip -q -o -p "$mon" classes.jar > "$aar/monitor.jar" && (cd "$target/classes" && unzip -q -o "$aar/monitor.jar" -x 'META-INF/*')
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml -S src/main/res -A src/main/assets $S \
  -I /usr/share/android-framework-res/framework-res.apk -J "$target/gen" -F "$target/app.ap_" --extra-packages "${PK#:}"
