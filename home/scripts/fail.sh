#!/bin/sh
# Sample script that always fails: writes to stderr and exits with 1.
echo "fail.sh: refusing $1" >&2
exit 1
