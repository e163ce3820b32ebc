/*
 * Stand-in for the OS tun device behind VpnService.Builder.establish(), which Robolectric has
 * not got: establish() hands back a real ParcelFileDescriptor (a temporary file opened read-write);
 * the String overloads that need hidden address parsing, and addDisallowedApplication, which needs
 * the system's package service, keep the builder as it is.
 * robolectric.properties registers it for the start and the tests.
 */
package tun

import android.net.VpnService
import android.os.ParcelFileDescriptor
import java.io.File
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject

@Implements(VpnService.Builder::class)
class ShadowVpnServiceBuilder {
    @RealObject
    private lateinit var builder: VpnService.Builder

    @Implementation
    fun addAddress(address: String, prefixLength: Int): VpnService.Builder = builder

    @Implementation
    fun addRoute(address: String, prefixLength: Int): VpnService.Builder = builder

    @Implementation
    fun addDnsServer(address: String): VpnService.Builder = builder

    @Implementation
    fun addDisallowedApplication(packageName: String): VpnService.Builder = builder

    @Implementation
    fun establish(): ParcelFileDescriptor {
        val device = File.createTempFile("tun", ".dev").apply { deleteOnExit() }
        established++
        return ParcelFileDescriptor.open(device, ParcelFileDescriptor.MODE_READ_WRITE)
    }

    companion object {
        /** How many tunnels were established in this process. */
        @JvmStatic var established = 0
    }
}
