// Stand-in for the plug-in SDK core's TTPAppInfo (served by no registry): the host app, with its Context.
package com.privotec.ttplugins.ttpcore.common

import android.content.Context

class TTPAppInfo(val context: Context)
