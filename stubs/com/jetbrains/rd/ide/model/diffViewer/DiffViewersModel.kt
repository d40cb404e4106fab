// Stand-in for the host IDE's protocol model: a session's diff viewers.
package com.jetbrains.rd.ide.model.diffViewer

import com.jetbrains.rdserver.core.ProtocolModel

class DiffViewersModel

val ProtocolModel.diffViewersModel: DiffViewersModel
  get() = DiffViewersModel()
