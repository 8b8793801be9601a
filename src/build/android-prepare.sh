#!/usr/bin/env bash
# Runs in Maven's generate-sources phase (exec-maven-plugin), after maven-dependency-plugin
# has copied every AAR (transitive ones too) to <aar dir>/main/*.aar and <aar dir>/test/*.aar.
#
#   android-prepare.sh <aar dir> <classes dir> <test-classes dir> <AndroidManifest.xml> \
#                      <app res dir> <R.java out dir> <out .ap_> <framework-res.apk> [extra aapt args...]
#
# 1. unpacks each AAR into <aar dir>/<scope>/<groupId>.<artifactId>-<version>/
#    (classes.jar, res/, AndroidManifest.xml, R.txt, libs/*.jar, ...)
# 2. extracts classes.jar and libs/*.jar of main AARs into <classes dir> (so they are on the
#    compile, test and run class paths) and of test AARs into <test-classes dir>
# 3. runs aapt (aapt1, Debian's) over the app's res plus every AAR's res:
#    - the app's res is the first -S (in aapt1 the first -S that defines a resource wins);
#      then every AAR with a non-empty res/, ordered by the size of its R.txt, largest first:
#      a library's R.txt holds its dependencies' symbols too, so a dependent (design) comes
#      before what it depends on (appcompat-v7, support-compat), as in Gradle's merge order.
#    - --extra-packages: every AAR with a non-empty R.txt gets an R class in its own package,
#      because the library classes reference <their package>.R
#    - src/main/assets (beside the manifest) and any AAR's assets/ go in with -A
#    - writes R.java files under <R.java out dir> and the binary resources to <out .ap_>
set -euo pipefail
AARS=$1; CLASSES=$2; TEST_CLASSES=$3; MANIFEST=$4; APP_RES=$5; GEN=$6; APK=$7; FRAMEWORK=$8; shift 8

for tool in aapt unzip; do
  command -v "$tool" >/dev/null || { echo "[android-prepare] $tool not found: apt-get install aapt android-framework-res unzip" >&2; exit 1; }
done
[ -f "$FRAMEWORK" ] || { echo "[android-prepare] $FRAMEWORK not found: apt-get install android-framework-res" >&2; exit 1; }

for scope in main test; do
  dest=$CLASSES; [ "$scope" = test ] && dest=$TEST_CLASSES
  mkdir -p "$dest"
  for aar in "$AARS/$scope"/*.aar; do
    [ -e "$aar" ] || continue
    dir=${aar%.aar}
    rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
      if [ -f "$jar" ]; then unzip -qo "$jar" -d "$dest"; fi
    done
  done
  rm -f "$dest/META-INF/MANIFEST.MF"   # a library's manifest is no business of ours
done

res_dirs=()
asset_dirs=()
packages=()
APP_ASSETS=$(dirname "$MANIFEST")/assets   # src/main/assets, if there is one
if [ -d "$APP_ASSETS" ]; then asset_dirs+=("$APP_ASSETS"); fi
while read -r _ dir; do
  # androidx.core's res repeats support-compat's attributes in other formats; support-compat's serve
  case "$dir" in */androidx.core.core-*) ;; *)
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then res_dirs+=("$dir/res"); fi ;; esac
  if [ -d "$dir/assets" ] && [ -n "$(ls -A "$dir/assets")" ]; then asset_dirs+=("$dir/assets"); fi
  if [ -s "$dir/R.txt" ]; then
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n1)
    case " ${packages[*]} " in *" $pkg "*) ;; *) packages+=("$pkg") ;; esac
  fi
done < <(for d in "$AARS"/main/*/; do
           d=${d%/}; n=0; [ -f "$d/R.txt" ] && n=$(wc -l < "$d/R.txt"); echo "$n $d"
         done | sort -s -k1,1nr)

rm -rf "$GEN"; mkdir -p "$GEN" "$(dirname "$APK")"
cmd=(aapt package -f -m --auto-add-overlay -M "$MANIFEST" -I "$FRAMEWORK" -S "$APP_RES")
for d in "${res_dirs[@]}"; do cmd+=(-S "$d"); done
for d in "${asset_dirs[@]}"; do cmd+=(-A "$d"); done
if [ ${#packages[@]} -gt 0 ]; then cmd+=(--extra-packages "$(IFS=:; echo "${packages[*]}")"); fi
cmd+=(-J "$GEN" -F "$APK" "$@")
echo "[android-prepare] ${cmd[*]}"
"${cmd[@]}"
