package app.belvito.camera.diagnostics
