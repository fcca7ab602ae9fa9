package com.cylara.utils;

class WifiProvider {
}
