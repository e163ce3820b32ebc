/*
 * Defines four VPN connection states, including a separate error state.
 */
package space.elroria.vpn.core

enum class VpnStatus { DISCONNECTED, CONNECTING, CONNECTED, ERROR }
