#!/bin/sh
# Lays out an install folder for checker.Checker and brasavex.RACChecker from the stand-ins in stubs/:
# wow.zip holding the stand-in updater.Updater, rollback.exe, and backup.exclude from src/main/install.
# Usage: sh stubs/make-install.sh <folder>
set -e
stubs=$(cd "$(dirname "$0")" && pwd)
mkdir -p "$1"
root=$(cd "$1" && pwd)
classes=$(mktemp -d)
javac -d "$classes" "$stubs/updater/Updater.java"
(cd "$classes" && jar cf "$root/wow.zip" updater)
rm -rf "$classes"
cp "$stubs/rollback.exe" "$root/rollback.exe"
cp "$stubs/../src/main/install/backup.exclude" "$root/backup.exclude"
echo "install folder laid out: $root"
