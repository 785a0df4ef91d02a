#!/usr/bin/env bash
# Build step (generate-sources): unpack the AARs that Maven copied into target/aar/{main,test},
# put their classes into target/classes (test-only ones into target/test-classes) and run aapt
# over the app's and the AARs' resources, producing target/resources.ap_ and the R.java files.
# Usage: android-resources.sh BASEDIR TARGETDIR
set -euo pipefail
base=$1; target=$2
fw=/usr/share/android-framework-res/framework-res.apk
rdir=$target/generated-sources/r
rm -rf "$target/aar-x" "$rdir"; mkdir -p "$target/aar-x" "$rdir" "$target/classes" "$target/test-classes"
res_args=(); pkgs=()
for scope in main test; do
  out=$target/classes; [ $scope = test ] && out=$target/test-classes
  [ -d "$target/aar/$scope" ] || continue
  while IFS= read -r aar; do
    d=$target/aar-x/$(basename "$aar" .aar)
    unzip -q -o "$aar" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -q -o "$j" -d "$out"; done
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
      # aapt v10 reads neither <id name="x"/> nor android:lStar (API 31)
      find "$d/res" -name '*.xml' -print0 | xargs -0 -r perl -pi -e \
        's{<id name="([^"]+)"\s*/>}{<item type="id" name="$1"/>}g; s{\s+android:lStar="[^"]*"}{}g; s{^\s*<(attr|item) name="android:lStar"[^>]*?(/>|>[^<]*</item>)\s*$}{}g'
      res_args+=(-S "$d/res")
    fi
    if [ -s "$d/R.txt" ]; then
      p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
      [ -n "$p" ] && pkgs+=("$p")
    fi
  done < <(find "$target/aar/$scope" -name '*.aar' | sort)
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd:)
aapt package -f -m --auto-add-overlay --no-version-vectors -M "$base/src/main/AndroidManifest.xml" \
  -S "$base/src/main/res" "${res_args[@]}" -I "$fw" -J "$rdir" --extra-packages "$extra" \
  -F "$target/resources.ap_" --output-text-symbols "$target"
# the app's R.java is hand-written (ids pinned by res/values/public.xml)
rm -f "$rdir/br/com/velririx/m3u/R.java"
# androidx.core reads R.styleable.ColorStateListItem_android_lStar: re-add it as the last index
find "$rdir" -name R.java -exec perl -0777 -pi -e \
  's#(int\[\] ColorStateListItem = \{)([^\}]*?)(\s*\};)#my ($a, $b, $c) = ($1, $2, $3); my $n = () = $b =~ /0x/g;
     "$a$b, 0x0101064a$c\n        public static final int ColorStateListItem_android_lStar = $n;"#e' {} +
