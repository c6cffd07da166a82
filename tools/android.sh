#!/usr/bin/env bash
# The Android build steps that Maven lacks (run by pom.xml before compiling): puts the AARs' classes
# into target/classes, writes their R classes from R.txt with ids of their own (0x7e......, apart
# from the app's), and compiles the app's resources with Debian's aapt into R and target/resources.ap_.
set -euo pipefail
cd "$(dirname "$0")/.."
T=$PWD/target
GEN=$T/generated-sources/r
rm -rf "$GEN" "$T/aar-x"
mkdir -p "$GEN" "$T/classes"
args=()
for aar in "$T"/aar/*.aar; do
  x=$T/aar-x/$(basename "$aar" .aar)
  mkdir -p "$x"
  (cd "$x" && jar xf "$aar" classes.jar AndroidManifest.xml R.txt)
  (cd "$T/classes" && jar xf "$x/classes.jar")
  [ -s "$x/R.txt" ] || continue
  args+=("pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml" | head -n 1)" "$x/R.txt")
done
awk -v gen="$GEN" '
function finish() { if (cur != "") print "  }" > out; print "}" > out; close(out) }
FNR == 1 {
  if (out != "") finish()
  dir = gen "/" pkg; gsub(/\./, "/", dir); system("mkdir -p " dir)
  out = dir "/R.java"; cur = ""; delete local
  print "package " pkg ";\npublic final class R {" > out
}
{
  if ($2 != cur) { if (cur != "") print "  }" > out; print "  public static final class " $2 " {" > out; cur = $2 }
  if ($1 == "int[]") {
    line = $0; sub(/^[^{]*\{/, "", line); sub(/\}.*/, "", line); gsub(/ /, "", line)
    n = split(line, v, ","); s = ""
    for (i = 1; i <= n; i++) s = s (i > 1 ? "," : "") (v[i] in local ? local[v[i]] : v[i])
    print "    public static final int[] " $3 " = {" s "};" > out
  } else if ($2 == "styleable") {
    print "    public static final int " $3 " = " $4 ";" > out
  } else {
    k = $2 "/" $3
    if (!(k in ids)) ids[k] = sprintf("0x%08x", 2113929216 + (++count))
    local[$4] = ids[k]
    print "    public static final int " $3 " = " ids[k] ";" > out
  }
}
END { if (out != "") finish() }' "${args[@]}"
aapt package -f -m -J "$GEN" -M src/main/AndroidManifest.xml -S src/main/res -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk -F "$T/resources.ap_"
