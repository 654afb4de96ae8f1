/*
 * Stand-in for the platform's own HIVE membership sign-in provider, which can't be had here: like
 * the other provider stand-ins, its account is the one the caller gives in `ProviderStandIn.accounts`.
 */
package com.galvivo.authv4.provider

import com.galvivo.AuthV4.ProviderType

class AuthV4ProviderHive : StandInProvider(ProviderType.HIVE)
