/*
 * An IOException carrying the message "No network".
 */
package com.bellebex.backtrack.network.interceptor

import java.io.IOException

class NoNetworkException : IOException("No network")
