#!/usr/bin/env bash
# Run by Maven (generate-sources): unpacks the AARs that dependency:copy-dependencies left in
# target/aar (main) and target/aar-test (test only) onto the class paths, then has aapt build R and
# the resources package that Robolectric loads.
set -euo pipefail
cd "$(dirname "$0")"
x=target/aar-x; rm -rf $x; mkdir -p $x target/classes target/test-classes target/generated-sources/r
res=(); pkgs=()
unpack() { # aar, class folder
  local d=$x/$(basename "$1" .aar)
  unzip -qo "$1" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$2"; done
  rm -f "$2/META-INF/MANIFEST.MF"
  if [ "$2" = target/classes ]; then
    pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2)")
    if [ -n "$(ls -A "$d/res" 2>/dev/null)" ]; then
      for f in "$d"/res/values*/*.xml; do
        [ -f "$f" ] && sed -i -e '/android:lStar/d' -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' "$f"
      done
      res+=(-S "$d/res")
    fi
  fi
}
for a in target/aar/*.aar; do unpack "$a" target/classes; done
for a in target/aar-test/*.aar; do [ -e "target/aar/$(basename "$a")" ] || unpack "$a" target/test-classes; done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J target/generated-sources/r -F target/resources.ap_
