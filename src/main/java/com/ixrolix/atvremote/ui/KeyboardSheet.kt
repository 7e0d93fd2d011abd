/*
 * Shows a modal bottom sheet with a single-line text field. Every edit, clear tap and speech
 * hypothesis replaces the whole text and is pushed out through onTextChange, while Go and Done
 * pass the current text to onDone. Speech input uses one remembered SpeechRecognizer, created only
 * when recognition is available and destroyed when the sheet leaves composition. startListening
 * wires that recognizer to overwrite the text and toggle isListening, which drives the subtitle
 * and the mic colour. A mic tap stops listening, starts it at once if RECORD_AUDIO is granted, or
 * requests the permission and starts from the launcher callback.
 */
package com.ixrolix.atvremote.ui

import android.content.Intent
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixrolix.atvremote.ui.theme.buttonFill
import com.ixrolix.atvremote.ui.theme.labelSecondary
import com.ixrolix.atvremote.ui.theme.secondarySystemBackground
import com.ixrolix.atvremote.ui.theme.systemBlue
import com.ixrolix.atvremote.ui.theme.systemRed
import com.ixrolix.atvremote.ui.theme.tertiarySystemFill
import kotlinx.coroutines.delay

/**
 * On-screen keyboard sheet ("Type on Apple TV").
 * Every keystroke (typed or dictated) is forwarded via onTextChange;
 * the IME "Go" action and the Done button hand the current text to onDone.
 */
@Composable
fun KeyboardSheet(
    onTextChange: (String) -> Unit,
    onDone: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    // Single state for the field, starting empty on each composition of the sheet; typed, cleared
    // and dictated text all replace it, so dictation overwrites rather than appends.
    var text by remember { mutableStateOf("") }

    val focusRequester = remember { FocusRequester() }
    val sheetState = rememberModalBottomSheetState()
    val context = androidx.compose.ui.platform.LocalContext.current

    // Speech recognition: availability + active recognizer + listening flag
    val isSpeechAvailable = remember {
        // Evaluated once and remembered; when false no recognizer is created and the mic button is
        // never composed.
        android.speech.SpeechRecognizer.isRecognitionAvailable(context)
    }
    val speechRecognizer = remember {
        // Remembered so every recomposition reuses one instance; null when recognition is
        // unavailable, which startListening treats as a no-op.
        if (isSpeechAvailable) android.speech.SpeechRecognizer.createSpeechRecognizer(context)
        else null
    }
    // Set true by startListening just before capture begins, and set false by the listener on end
    // of speech, error or final results, or by the mic tap that stops listening.
    var isListening by remember { mutableStateOf(false) }

    // Clean up the recognizer on dispose
    DisposableEffect(Unit) {
        // Keyed on Unit, so destroy runs once, when the sheet leaves composition, releasing the
        // recognizer remembered above.
        onDispose { speechRecognizer?.destroy() }
    }

    // Permission launcher — starts listening once RECORD_AUDIO is granted
    val micPermissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted -> if (granted) startListening(speechRecognizer, { text = it; onTextChange(it) }, { isListening = it }) }

    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        containerColor = secondarySystemBackground,
        dragHandle = { KeyboardSheetHandle() },
    ) {
        Column(
            Modifier
                .fillMaxWidth()
                .imePadding()
                .padding(horizontal = 20.dp)
                .padding(top = 8.dp, bottom = 28.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                "Type on Apple TV", color = Color.White, fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
            )
            Spacer(Modifier.height(2.dp))
            // Text and colour both follow isListening, so "Listening…" in red is shown exactly
            // while the flag is set.
            Text(
                text = if (isListening) "Listening…"
                else "What you type appears in the selected field on TV",
                color = if (isListening) systemRed else labelSecondary,
                fontSize = 12.sp,
            )
            Spacer(Modifier.height(14.dp))

            // Text field + mic button on the same row
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                // onValueChange sends the full new string, not a delta, so the receiver always
                // gets the whole field contents after each edit.
                BasicTextField(
                    value = text,
                    onValueChange = { new ->
                        text = new
                        onTextChange(new)
                    },
                    textStyle = TextStyle(color = Color.White, fontSize = 17.sp),
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Go),
                    keyboardActions = KeyboardActions(onGo = { onDone(text) }),
                    singleLine = true,
                    cursorBrush = SolidColor(systemBlue),
                    modifier = Modifier
                        .weight(1f)
                        .focusRequester(focusRequester),
                    decorationBox = { inner ->
                        Row(
                            Modifier
                                .fillMaxWidth()
                                .clip(RoundedCornerShape(10.dp))
                                .background(tertiarySystemFill)
                                .padding(horizontal = 12.dp, vertical = 12.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                                // The placeholder sits in the same TopStart box beneath the inner
                                // field and is shown only while text is empty, so it never
                                // overlaps typed characters.
                                if (text.isEmpty()) {
                                    Text(
                                        "Type here…", color = labelSecondary, fontSize = 17.sp,
                                    )
                                }
                                inner()
                            }
                            // The clear button exists only while there is content; tapping it
                            // empties local state and sends "" so the receiver ends up with the
                            // same empty value.
                            if (text.isNotEmpty()) {
                                Box(
                                    Modifier
                                        .size(20.dp)
                                        .clip(CircleShape)
                                        .background(Color(0xFF8E8E93))
                                        .clickable {
                                            text = ""
                                            onTextChange("")
                                        },
                                    contentAlignment = Alignment.Center,
                                ) {
                                    Text("✕", color = Color(0xFF2C2C2E), fontSize = 11.sp, fontWeight = FontWeight.Bold)
                                }
                            }
                        }
                    },
                )

                // When recognition is unavailable the whole mic button is left out, so
                // speechRecognizer is non-null whenever the button can be tapped.
                if (isSpeechAvailable) {
                    Spacer(Modifier.width(10.dp))
                    // Background animates over 160 ms between red while listening and the normal
                    // button fill.
                    val micBg by animateColorAsState(
                        if (isListening) systemRed else buttonFill,
                        tween(160),
                        label = "micBg",
                    )
                    Box(
                        Modifier
                            .size(46.dp)
                            .clip(CircleShape)
                            .background(micBg)
                            .clickable {
                                // Stopping clears the flag at once so the UI changes immediately;
                                // a later onResults can still deliver final text and clears the
                                // flag again without effect.
                                if (isListening) {
                                    speechRecognizer?.stopListening()
                                    isListening = false
                                } else {
                                    // The permission is checked on each tap rather than cached, so
                                    // a grant or revocation made elsewhere is seen on the next
                                    // tap.
                                    val granted = androidx.core.content.ContextCompat.checkSelfPermission(
                                        context, android.Manifest.permission.RECORD_AUDIO,
                                    ) == android.content.pm.PackageManager.PERMISSION_GRANTED
                                    if (granted) {
                                        startListening(speechRecognizer, { text = it; onTextChange(it) }, { isListening = it })
                                    } else {
                                        // The launcher callback starts listening with the same
                                        // text and flag callbacks only when granted; a denial
                                        // leaves the sheet idle with the flag unchanged.
                                        micPermissionLauncher.launch(android.Manifest.permission.RECORD_AUDIO)
                                    }
                                }
                            },
                        contentAlignment = Alignment.Center,
                    ) {
                        Icon(
                            imageVector = SfIcons.Mic,
                            contentDescription = "Voice typing",
                            modifier = Modifier.size(22.dp),
                            tint = Color.White,
                        )
                    }
                }
            }
            Spacer(Modifier.height(12.dp))

            // Done button
            Text(
                "Done",
                modifier = Modifier
                    .clip(RoundedCornerShape(10.dp))
                    .clickable { onDone(text) }
                    .padding(horizontal = 28.dp, vertical = 8.dp),
                color = systemBlue,
                fontSize = 17.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
    }

    // Keyed on Unit, so focus is requested once, 180 ms after first composition; runCatching
    // swallows an exception from requestFocus, leaving the field unfocused instead of crashing.
    LaunchedEffect(Unit) {
        delay(180)
        runCatching { focusRequester.requestFocus() }
    }
}

/**
 * Starts one recognition session: installs a fresh listener that replaces any earlier one, builds
 * a free-form intent with partial results enabled, sets the flag, then starts. A null recognizer
 * returns early without touching the flag.
 */
private fun startListening(
    recognizer: android.speech.SpeechRecognizer?,
    onText: (String) -> Unit,
    setListening: (Boolean) -> Unit,
) {
    recognizer ?: return
    recognizer.setRecognitionListener(object : android.speech.RecognitionListener {
        override fun onReadyForSpeech(params: android.os.Bundle?) {}
        override fun onBeginningOfSpeech() {}
        override fun onRmsChanged(rmsdB: Float) {}
        override fun onBufferReceived(buffer: ByteArray?) {}
        // The flag drops when speech ends, before final results arrive; onResults still delivers
        // text afterwards.
        override fun onEndOfSpeech() { setListening(false) }
        // Every error code ends the session the same way; the field keeps whatever partial text
        // was last written.
        override fun onError(error: Int) { setListening(false) }
        // Only the first hypothesis is used; a null bundle or empty list leaves the text
        // unchanged. The result replaces the whole field, e.g. field "hello" then saying "world"
        // gives "world" and onTextChange("world").
        override fun onResults(results: android.os.Bundle?) {
            setListening(false)
            val best = results
                ?.getStringArrayList(android.speech.SpeechRecognizer.RESULTS_RECOGNITION)
                ?.firstOrNull()
            if (best != null) onText(best)
        }
        // Partial hypotheses arrive while the user speaks; blank ones are skipped so the field is
        // not wiped mid-utterance, and each non-blank one replaces the field and is sent out, so
        // the receiver sees progressive updates.
        override fun onPartialResults(partialResults: android.os.Bundle?) {
            val partial = partialResults
                ?.getStringArrayList(android.speech.SpeechRecognizer.RESULTS_RECOGNITION)
                ?.firstOrNull()
            if (!partial.isNullOrBlank()) onText(partial)
        }
        override fun onEvent(eventType: Int, params: android.os.Bundle?) {}
    })
    val intent = Intent(android.speech.RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
        .putExtra(android.speech.RecognizerIntent.EXTRA_LANGUAGE_MODEL, android.speech.RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
        .putExtra(android.speech.RecognizerIntent.EXTRA_PARTIAL_RESULTS, true)
    // The flag is set before startListening so the UI shows listening at once; if the session
    // fails, onError sets it back to false.
    setListening(true)
    recognizer.startListening(intent)
}
