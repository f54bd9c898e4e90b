/*
 * Builds one shared Apollo client on first access, pointed at the GraphQL URL from resources, so
 * BacktrackApp.instance must already be set. Because the token is fetched per request, a sign-in
 * or sign-out applies to the next call without rebuilding the client.
 */
package com.bellebex.backtrack.network.apollo

import com.apollographql.apollo3.ApolloClient
import com.apollographql.apollo3.api.http.HttpRequest
import com.apollographql.apollo3.api.http.HttpResponse
import com.apollographql.apollo3.network.http.HttpInterceptor
import com.apollographql.apollo3.network.http.HttpInterceptorChain
import com.bellebex.backtrack.R
import com.bellebex.backtrack.app.BacktrackApp
import com.bellebex.backtrack.util.EncryptedSharedPrefsManager

/**
 * Client for the GraphQL endpoint. The stored token is read on each request and sent as a bearer
 * token when there is one.
 */
val apolloClient: ApolloClient by lazy {
    ApolloClient.Builder()
        .serverUrl(BacktrackApp.instance.getString(R.string.graphql_url))
        .addHttpInterceptor(object : HttpInterceptor {
            override suspend fun intercept(
                request: HttpRequest,
                chain: HttpInterceptorChain
            ): HttpResponse {
                // With no stored token the request goes out unchanged, with no Authorization
                // header.
                val token = EncryptedSharedPrefsManager(BacktrackApp.instance).getToken()
                    ?: return chain.proceed(request)
                return chain.proceed(
                    request.newBuilder().addHeader("Authorization", "Bearer $token").build()
                )
            }
        })
        .build()
}
