#!/usr/bin/env bash
# Called by exec-maven-plugin in generate-sources (see pom.xml). Needs bash, unzip (or the JDK's jar), aapt.
#  1. unpacks every AAR listed (in class path order) in target/aar-main.txt and target/aar-test.txt
#  2. merges each AAR's classes.jar (and libs/*.jar) into target/classes (test-only AARs: target/test-classes)
#  3. aapt: app res + every AAR's res -> target/resources.ap_ and R.java for the app and each library package
set -euo pipefail

: "${BASEDIR:?}" "${BUILD_DIR:?}" "${CLASSES_DIR:?}" "${TEST_CLASSES_DIR:?}"
AAPT=${AAPT:-aapt}
FRAMEWORK_RES=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
MANIFEST="$BASEDIR/src/main/AndroidManifest.xml"
APP_RES="$BASEDIR/src/main/res"
AAR_DIR="$BUILD_DIR/aar"
GEN_DIR="$BUILD_DIR/generated-sources/aapt"
RES_APK="$BUILD_DIR/resources.ap_"

command -v "$AAPT" >/dev/null || { echo "aapt not found: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK_RES" ] || { echo "$FRAMEWORK_RES missing: apt-get install android-framework-res" >&2; exit 1; }

extract() { # zip dest
  if command -v unzip >/dev/null; then unzip -qo "$1" -d "$2"
  else (cd "$2" && "${JAR:-jar}" xf "$1"); fi
}

EXPLODED=()
explode_list() { # kind list-file classes-dest
  local kind=$1 list=$2 dest=$3 i=0 aar name dir j
  [ -s "$list" ] || return 0
  mkdir -p "$dest"
  IFS=':' read -r -a aars < "$list" || true   # the file has no trailing newline
  for aar in "${aars[@]}"; do
    [ -n "$aar" ] || continue
    # group dir + artifact-version: android.arch.core:runtime and android.arch.lifecycle:runtime share a name
    name=$(basename "$(dirname "$(dirname "$(dirname "$aar")")")")_$(basename "$aar" .aar)
    dir="$AAR_DIR/${kind}$(printf '%02d' $i)_$name"; i=$((i+1))
    if [ ! -f "$dir/.done" ] || [ "$aar" -nt "$dir/.done" ]; then
      rm -rf "$dir"; mkdir -p "$dir"
      extract "$aar" "$dir"
      touch "$dir/.done"
    fi
    if [ -f "$dir/classes.jar" ]; then extract "$dir/classes.jar" "$dest"; fi
    for j in "$dir"/libs/*.jar; do if [ -f "$j" ]; then extract "$j" "$dest"; fi; done
    EXPLODED+=("$dir")
  done
  rm -f "$dest/META-INF/MANIFEST.MF"
}

mkdir -p "$AAR_DIR"
explode_list main "$BUILD_DIR/aar-main.txt" "$CLASSES_DIR"
explode_list test "$BUILD_DIR/aar-test.txt" "$TEST_CLASSES_DIR"

if [ -f "$RES_APK" ] && [ -d "$GEN_DIR" ] && \
   [ -z "$(find "$MANIFEST" "$APP_RES" "$BUILD_DIR/aar-main.txt" "$BUILD_DIR/aar-test.txt" -newer "$RES_APK" -print -quit 2>/dev/null)" ]; then
  echo "aapt: resources up to date"
  exit 0
fi

RES_ARGS=(-S "$APP_RES")
PKGS=()
for dir in "${EXPLODED[@]}"; do
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then RES_ARGS+=(-S "$dir/res"); fi
  # only libraries whose code reads resources (non-empty R.txt) need an R class
  if [ -s "$dir/R.txt" ]; then
    pkg=$(tr '\n' ' ' < "$dir/AndroidManifest.xml" | sed -n 's/.*<manifest[^>]*package="\([^"]*\)".*/\1/p')
    [ -n "$pkg" ] && PKGS+=("$pkg")
  fi
done
EXTRA=$(printf '%s\n' "${PKGS[@]}" | sort -u | paste -sd: -)

rm -rf "$GEN_DIR"; mkdir -p "$GEN_DIR"
"$AAPT" package -f -m --auto-add-overlay --no-version-vectors \
  -M "$MANIFEST" "${RES_ARGS[@]}" -I "$FRAMEWORK_RES" \
  -J "$GEN_DIR" --extra-packages "$EXTRA" -F "$RES_APK"
echo "aapt: wrote $RES_APK and R.java for $(find "$GEN_DIR" -name R.java | wc -l) packages"
