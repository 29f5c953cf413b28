package com.ld.android.common
