// Stand-in for the plug-in SDK core's TTPServiceManager (com.privotec.ttplugins.ttpcore, served by no registry):
// only the service map through which the host hands its services to a plug-in.
package com.privotec.ttplugins.ttpcore

object TTPServiceManager {
    class ServiceMap(private vararg val services: Any) {
        fun <T> getService(serviceClass: Class<T>): T = serviceClass.cast(services.first { serviceClass.isInstance(it) })
    }
}
