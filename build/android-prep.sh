#!/usr/bin/env bash
# Unzips the androidx AARs onto the class path and runs aapt over the app's and the AARs' resources:
# R for the app package, the extra app packages and every AAR package, plus target/app.ap_ for Robolectric.
set -euo pipefail
BASE=$1; TARGET=$2; PKG=$3; APP_EXTRA=$4; EXCLUDES=${5:-}
FRAMEWORK=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
AARS=$TARGET/aars
# The compiled sources: src/main/java linked file by file, less the excluded files.
rm -rf "$TARGET/src-included"
(cd "$BASE/src/main/java" && find . -type f \( -name '*.java' -o -name '*.kt' \)) | sed 's#^\./##' | sort \
  | grep -vxF -f <(printf '%s\n' $EXCLUDES) | while read -r f; do
  mkdir -p "$TARGET/src-included/$(dirname "$f")"; ln -s "$BASE/src/main/java/$f" "$TARGET/src-included/$f"
done
mkdir -p "$TARGET/classes" "$TARGET/test-classes" "$TARGET/generated-sources/r"
for scope in main test; do
  [ -d "$AARS/$scope" ] || continue
  for aar in "$AARS/$scope"/*.aar; do
    [ -f "$aar" ] || continue
    if [ $scope = test ] && [ -f "$AARS/main/$(basename "$aar")" ]; then rm -f "$aar"; continue; fi
    d=${aar%.aar}; [ -d "$d" ] || unzip -qo "$aar" 'classes.jar' 'libs/*' 'res/*' 'assets/*' 'AndroidManifest.xml' -d "$d" 2>/dev/null || [ -f "$d/AndroidManifest.xml" ]
  done
  dest=$TARGET/classes; [ $scope = test ] && dest=$TARGET/test-classes
  for jar in "$AARS/$scope"/*/classes.jar "$AARS/$scope"/*/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$dest"
  done
done
S_ARGS=(); EXTRA=("$APP_EXTRA")
for aar in "$AARS"/main/*.aar; do
  d=${aar%.aar}
  if [ -d "$d/res" ] && [ -n "$(find "$d/res" -type f | head -1)" ]; then
    find "$d/res" -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]*)"[[:space:]]*/>#<item name="\1" type="id"/>#g' \
      -e '/<attr name="android:lStar"[[:space:]]*\/>/d' {} +
    S_ARGS+=(-S "$d/res")
  fi
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$p" ] && EXTRA+=("$p")
done
# View ids keep the numbers of com/free/vpn/shoora/R$id.java (the generated R.id is that class): each field
# becomes an id with its number in a values directory of its own.
IDS=$TARGET/res-ids; mkdir -p "$IDS/values"
{ echo '<resources>'
  sed -n -E 's#^ *public static final int ([A-Za-z0-9_]+) = ([0-9]+);.*#\1 \2#p' "$BASE/src/main/java/com/free/vpn/shoora/R\$id.java" \
    | while read -r n v; do printf '<item type="id" name="%s"/><public type="id" name="%s" id="0x%08x"/>\n' "$n" "$n" "$v"; done
  echo '</resources>'; } > "$IDS/values/ids.xml"
A_ARGS=(); [ -d "$BASE/src/main/assets" ] && A_ARGS=(-A "$BASE/src/main/assets")
aapt package -f -m --auto-add-overlay "${A_ARGS[@]}" \
  -M "$BASE/src/main/AndroidManifest.xml" -S "$BASE/src/main/res" -S "$IDS" "${S_ARGS[@]}" \
  -I "$FRAMEWORK" -J "$TARGET/generated-sources/r" --extra-packages "$(IFS=:; echo "${EXTRA[*]}")" -F "$TARGET/app.ap_"
mkdir -p "$TARGET/test-classes/com/android/tools"
cat > "$TARGET/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$BASE/src/main/AndroidManifest.xml
android_resource_apk=$TARGET/app.ap_
android_custom_package=$PKG
PROPS
