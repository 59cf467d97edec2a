package com.melsavo.os
