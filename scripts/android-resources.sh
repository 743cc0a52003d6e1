#!/usr/bin/env bash
# Unpacks the AARs that maven-dependency-plugin copied to $1/aars, puts their classes on the class path
# ($2, target/classes), builds the app's and the libraries' resources with Debian's aapt into
# $1/resources.ap_ (read by Robolectric through test_config.properties), and compiles the libraries'
# R classes and com.example.BuildConfig. The first commit's com/example/R.java is kept: the ids in
# src/main/res/values/public.xml match it.
set -euo pipefail
out=$1
classes=$2
debug=${3:-true}
root=$(cd "$(dirname "$0")/.." && pwd)
framework=/usr/share/android-framework-res/framework-res.apk
stamp=$out/.done
mkdir -p "$out"
exec 9>"$out/.lock"
flock 9

if [ -f "$stamp" ] && [ -f "$classes/com/example/BuildConfig.class" ] &&
   [ -z "$(find "$root/src/main/res" "$root/src/main/AndroidManifest.xml" "$0" "$out/aars" -newer "$stamp" | head -1)" ]; then
  exit 0
fi
rm -rf "$out/libs" "$out/gen" "$out/rclasses"
mkdir -p "$out/libs" "$out/gen" "$classes"

resdirs=()
packages=()
for aar in "$out"/aars/*.aar; do
  lib=$out/libs/$(basename "$aar" .aar)
  mkdir -p "$lib"
  (cd "$lib" && jar xf "$aar")
  if [ -f "$lib/classes.jar" ]; then
    (cd "$classes" && jar xf "$lib/classes.jar")
  fi
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$lib/AndroidManifest.xml" | head -1)")
  if [ -d "$lib/res" ] && [ -n "$(ls -A "$lib/res")" ]; then
    # aapt v1 knows neither aapt2's <id name="x"/> nor android:lStar (API 31).
    find "$lib/res" -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]*)"[[:space:]]*/>#<item name="\1" type="id"/>#g' \
      -e '/<attr name="android:lStar"[[:space:]]*\/>/d' \
      -e 's# android:lStar="[^"]*"##g' {} +
    resdirs+=(-S "$lib/res")
  fi
done
rm -rf "$classes/META-INF/MANIFEST.MF"

# The manifest given to aapt and Robolectric: the app's, plus the library activities that the
# tests start (compose ui-test's ComponentActivity, androidx.test's bootstrap activities).
python3 - "$root/src/main/AndroidManifest.xml" "$out/AndroidManifest.xml" "$out"/libs/*/AndroidManifest.xml <<'EOF'
import re, sys
app, dest, libs = sys.argv[1], sys.argv[2], sys.argv[3:]
text = open(app).read()
extra = []
for lib in libs:
    body = open(lib).read()
    for m in re.finditer(r'<activity\b[^>]*?/>|<activity\b[^>]*[^/]>.*?</activity>', body, re.S):
        extra.append(m.group(0))
text = text.replace('</application>', '\n'.join(extra) + '\n</application>')
open(dest, 'w').write(text)
EOF

extra=$(printf '%s\n' "${packages[@]}" | grep -v '^com\.example$' | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay --non-constant-id \
  -M "$out/AndroidManifest.xml" -I "$framework" \
  -S "$root/src/main/res" "${resdirs[@]}" \
  --extra-packages "$extra" -J "$out/gen" -F "$out/resources.ap_"

# The app's own R is the first commit's; androidx.core's bytecode reads an lStar index aapt left out.
rm -f "$out/gen/com/example/R.java"
core_r=$out/gen/androidx/core/R.java
sed -i 's#\(public static int ColorStateListItem_lStar = \([0-9]*\);\)#\1 public static int ColorStateListItem_android_lStar = \2;#' "$core_r"

mkdir -p "$out/gen/com/example"
cat > "$out/gen/com/example/BuildConfig.java" <<EOF
package com.example;

public final class BuildConfig {
  public static final boolean DEBUG = $debug;
  public static final String APPLICATION_ID = "com.example";
}
EOF
find "$out/gen" -name '*.java' > "$out/sources.txt"
javac -nowarn -encoding UTF-8 -d "$classes" @"$out/sources.txt"
touch "$stamp"
