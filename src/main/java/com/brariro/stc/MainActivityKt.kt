package com.brariro.stc
