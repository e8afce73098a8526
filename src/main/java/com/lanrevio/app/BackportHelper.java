package com.lanrevio.app;
