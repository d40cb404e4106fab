// Stand-in for the host IDE's system settings: the lobby URL, editable.
package com.jetbrains.rd.platform.codeWithMe.options

import java.net.URI

object CodeWithMeSystemSettings {
  val DEFAULT_LOBBY_URL: URI = URI("https://lobby.invalid/")

  val lobbyUrl = LobbyUrl()

  fun setLobbyUrlToPropertiesComponent(url: URI) {
    lobbyUrl.serverURL = url
  }

  class LobbyUrl {
    val isEditable = true
    var serverURL: URI = DEFAULT_LOBBY_URL
  }
}
