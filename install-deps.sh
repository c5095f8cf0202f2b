#!/bin/sh
# System packages the Maven build calls: aapt (AAPT1), the API 29 framework-res.apk it links against, unzip for AARs.
set -e
apt-get update -q
DEBIAN_FRONTEND=noninteractive apt-get install -y -q aapt android-framework-res unzip
