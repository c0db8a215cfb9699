#!/bin/sh
# Writes the local file Maven repository repo/ that this example's builds resolve from: the JRE
# bundles, base installers, a deployed plugin jar and a zip archive (placeholders, not real ones).
cd "$(dirname "$0")"
module() { # group artifact version ext [content dir to zip]
  d="repo/$(echo "$1" | tr . /)/$2/$3"; mkdir -p "$d"
  echo "<project><modelVersion>4.0.0</modelVersion><groupId>$1</groupId><artifactId>$2</artifactId><version>$3</version></project>" > "$d/$2-$3.pom"
  if [ -n "$5" ]; then (cd "$5" && jar cf "$OLDPWD/$d/$2-$3.$4" .); else echo "$2 $3" > "$d/$2-$3.$4"; fi
}
for jre in windows-x86 windows-amd64 linux-amd64 macosx-amd64; do
  module gov.priratec.installer-support.jrebundles $jre 1.8.0_162 tar.gz
done
for base in windows:exe windows-x64:exe unix:sh macos:dmg; do
  module gov.priratec.installers "RaptorX-${base%:*}" 3.1 "${base#*:}"
done
content=$(mktemp -d)
mkdir -p "$content/plugin/icons" "$content/extras"
echo '<plugin/>' > "$content/plugin/plugin.xml"; echo icon > "$content/plugin/icons/help.png"; echo extras > "$content/extras/README.txt"
module com.example myplugin 1.0 jar "$content/plugin"
module com.example extras 2.0 zip "$content/extras"
rm -rf "$content"
