// Stand-in for the host IDE: something that can be disposed.
package com.intellij.openapi

interface Disposable {
  fun dispose()
}
