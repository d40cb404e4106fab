// Stand-in for the host IDE: marks a class as a service (made on first use by ComponentManager).
package com.intellij.openapi.components

annotation class Service(vararg val value: Level) {
  enum class Level { APP, PROJECT }
}
