#!/usr/bin/env bash
# Run by Maven in generate-sources: puts the AARs' classes on the class path and compiles the
# app's resources with theirs through aapt into target/resources.ap_ and R (package ne.virtuals.network).
# Usage: android-resources.sh <framework-res.apk>
set -euo pipefail
framework=$1
target=target
app_package=ne.virtuals.network
rm -rf "$target/aar" "$target/generated-sources/r"
mkdir -p "$target/aar" "$target/classes" "$target/test-classes" "$target/generated-sources/r"

res_args=(-S src/main/res)
packages=()
for kind in main test; do
  for aar in "$target"/aars/$kind/*.aar; do
    [ -e "$aar" ] || continue
    dir="$target/aar/$(basename "$aar" .aar)"
    mkdir -p "$dir" && (cd "$dir" && jar xf "$OLDPWD/$aar")
    out="$target/classes"; [ "$kind" = test ] && out="$target/test-classes"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -e "$jar" ] && (cd "$out" && jar xf "$OLDPWD/$jar")
    done
    rm -rf "$out/META-INF"
    [ "$kind" = main ] || continue
    if [ -d "$dir/res" ]; then
      # Rewrites of what aapt v1 rejects in newer AAR resources.
      find "$dir/res" -name '*.xml' -path '*/values*' -exec sed -i -E \
        -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
        -e 's#<dimen name="([^"]*)">([0-9.]+%)</dimen>#<item type="dimen" format="fraction" name="\1">\2</item>#g' \
        -e 's#(<attr name="android:[^"]*") format="[^"]*"#\1#g' \
        -e 's#<attr format="[^"]*" (name="android:[^"]*")#<attr \1#g' \
        -e 's#@android:color/system_[a-z_0-9]*#\#FF888888#g' {} +
      find "$dir/res" -name '*.xml' ! -path '*/values*' -exec sed -i -e 's#"@id/#"@+id/#g' \
        -e 's#@android:color/system_[a-z_0-9]*#\#FF888888#g' {} +
      res_args+=(-S "$dir/res")
    fi
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    [ -n "$pkg" ] && packages+=("$pkg")
  done
done

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$framework" \
  "${res_args[@]}" -J "$target/generated-sources/r" -F "$target/resources.ap_"

# The app's R inner classes are made non-final; each library's R extends them, so the library
# classes find their own resource ids, which are the app's by construction.
app_r="$target/generated-sources/r/${app_package//.//}/R.java"
sed -i 's/public static final class/public static class/' "$app_r"
classes=$(sed -n 's/.*public static class \([a-z_]*\) {.*/\1/p' "$app_r")
for pkg in $(printf '%s\n' "${packages[@]}" | sort -u); do
  [ "$pkg" = "$app_package" ] && continue
  dir="$target/generated-sources/r/${pkg//.//}"
  mkdir -p "$dir"
  {
    echo "package $pkg;"
    echo "public final class R {"
    for c in $classes; do echo "  public static final class $c extends $app_package.R.$c {}"; done
    echo "}"
  } > "$dir/R.java"
done
