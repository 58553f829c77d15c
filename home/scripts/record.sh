#!/bin/sh
# Sample script: appends the name of the message file ($1) and the date to <home>/script-record.log.
echo "$(basename "$1") $(date '+%Y-%m-%dT%H:%M:%S')" >> "$(dirname "$0")/../script-record.log"
exit 0
