/*
 * Wraps Android system pickers, the camera, the contact picker, QR scanning, voice recording and
 * playback, file opening, sharing and saving behind one remembered PlatformMediaPicker object for
 * Compose. Each launch method first stores the caller's lambda in a remembered MutableState and
 * then starts the matching activity-result launcher. That launcher's onResult reads the state and
 * invokes it, so a result always goes to the latest caller of that kind. Recorder, player, current
 * file and flags live in remembered state that the returned object changes and a DisposableEffect
 * releases. Downloading, decrypting and writing in openFile and the save helpers run on a plain
 * Thread, and any UI work is posted back to the main looper.
 */
package im.bridge.platform

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.database.Cursor
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.net.Uri
import android.os.Build
import android.provider.ContactsContract
import android.provider.OpenableColumns
import android.widget.Toast

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider

import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions

import im.bridge.BridgeLog
import im.bridge.crypto.omemo.aesGcmDownloadUrl
import im.bridge.database.ChatRepository
import im.bridge.database.LocalVault
import im.bridge.database.MessageType
import im.bridge.database.isApkBytes
import im.bridge.database.isInlineImageData
import im.bridge.database.mimeTypeForName
import im.bridge.database.sniffMediaType
import im.bridge.network.antidpi.AntiDpiHttp

import java.io.File
import java.io.IOException

/**
 * Must run inside composition, because every launcher is registered through
 * rememberLauncherForActivityResult. The returned object is built once by a keyless remember, so
 * it keeps the context and launchers captured on the first composition for as long as it stays in
 * the tree.
 */
@Composable
fun rememberPlatformMediaPicker(): PlatformMediaPicker {
    // Captured once by the returned object. All file paths, content queries, permission checks and
    // startActivity calls go through this context.
    val context = LocalContext.current

    // Callbacks anchored as mutableState for safe Composable lambda capturing
    val fileCallback = remember { mutableStateOf<((PickedFile) -> Unit)?>(null) }
    val imageCallback = remember { mutableStateOf<((PickedFile) -> Unit)?>(null) }
    // Unlike the single pickers, this one receives every surviving PickedFile in one list and is
    // called only once per pick.
    val multipleImagesCallback = remember { mutableStateOf<((List<PickedFile>) -> Unit)?>(null) }
    val cameraCallback = remember { mutableStateOf<((PickedFile) -> Unit)?>(null) }
    val audioCallback = remember { mutableStateOf<((PickedFile) -> Unit)?>(null) }
    val videoCallback = remember { mutableStateOf<((PickedFile) -> Unit)?>(null) }
    val contactCallback = remember { mutableStateOf<((PickedContact) -> Unit)?>(null) }
    // Receives the raw scanned text only when it is non-blank. A cancelled or empty scan never
    // reaches it.
    val qrCallback = remember { mutableStateOf<((String) -> Unit)?>(null) }

    // Recording State
    val isRecordingState = remember { mutableStateOf(false) }
    // Non-null only between a successful start in startVoiceRecording and the next
    // stopVoiceRecording or dispose. A recorder that fails to start is never stored here.
    val activeRecorder = remember { mutableStateOf<MediaRecorder?>(null) }
    // Set before the recorder is built and never cleared afterwards. stopVoiceRecording therefore
    // judges success by this file's existence and length, not by whether the recorder ran.
    val currentRecordingFile = remember { mutableStateOf<File?>(null) }

    // Playback State
    val isPlayingState = remember { mutableStateOf(false) }
    // Holds at most one MediaPlayer. playAudio calls stopAudio first, so starting new playback
    // always releases the previous player.
    val activePlayer = remember { mutableStateOf<MediaPlayer?>(null) }
    // The exact string passed to playAudio, exposed by currentPlayingUri. A caller must compare it
    // against the same string form it passed in.
    val playingUriState = remember { mutableStateOf<String?>(null) }

    // Файл в cacheDir, в который системная камера (TakePicture) пишет снимок через FileProvider.
    val pendingCameraFile = remember { mutableStateOf<File?>(null) }

    // Activity Result Launchers for Permissions
    val audioPermLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission(),
        onResult = { isGranted ->
            BridgeLog.i("BridgeVoice", "RECORD_AUDIO permission result: $isGranted")
        }
    )

    rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission(),
        onResult = { isGranted ->
            BridgeLog.i("BridgeCamera", "CAMERA permission result: $isGranted")
        }
    )

    // File Picker
    val fileLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.GetContent(),
        onResult = { uri ->
            if (uri != null) {
                val (name, size) = resolveFileInfo(context, uri)
                fileCallback.value?.invoke(PickedFile(name, uri.toString(), size))
            }
        }
    )

    // Multiple Image Picker — копируем каждый выбранный файл в filesDir (как и для
    // одиночного фото); возвращаем все PickedFile одним колбэком.
    val multipleImagesLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.GetMultipleContents(),
        onResult = { uris ->
            if (uris.isNotEmpty()) {
                // Collects only the items that could be turned into a PickedFile. One failing URI
                // does not stop the rest of the batch.
                val results = ArrayList<PickedFile>()
                for (uri in uris) {
                    // Turns any failure for this URI into null, so the item is skipped instead of
                    // aborting the loop.
                    val picked = try {
                        val (name, size) = resolveFileInfo(context, uri)
                        val manualPath: String = try {
                            // Keeps letters, digits, dot, underscore and hyphen and replaces every
                            // other character with an underscore. For example, "my photo (1).jpg"
                            // becomes "my_photo__1_.jpg".
                            val safeName = name.replace(Regex("[^a-zA-Z0-9._-]"), "_")
                            val targetFile = File(context.filesDir, "media_${System.currentTimeMillis()}_$safeName")
                            // A null stream is turned into an exception so it takes the same
                            // fallback path as a failed copy.
                            val inputStream = context.contentResolver.openInputStream(uri) ?: throw IOException("empty input")
                            // The whole image is read into memory before it is handed to
                            // LocalVault.writeFile.
                            val bytes = inputStream.use { it.readBytes() }
                            // Пользовательские фото из пикера кладём в защищённый стабильный vault filesDir.
                            LocalVault.writeFile(targetFile, bytes)
                            targetFile.absolutePath
                        } catch (e: Exception) {
                            BridgeLog.w("BridgeMedia", "Failed to cache picked image to filesDir: ${e.message}")
                            uri.toString()
                        }
                        PickedFile(name, manualPath, size)
                    } catch (e: Exception) {
                        null
                    }
                    if (picked != null) {
                        results.add(picked)
                    }
                }
                // An empty result, for example when every item failed, skips the callback
                // entirely.
                if (results.isNotEmpty()) {
                    multipleImagesCallback.value?.invoke(results)
                }
            }
        }
    )

    // Single Image Picker — копирует выбранное изображение в app-private filesDir через LocalVault.
    val imageLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.GetContent(),
        onResult = { uri ->
            if (uri != null) {
                // Same copy-or-fall-back logic as the multi-image picker, but for one URI. The
                // callback fires even when the copy failed, carrying the original content URI.
                val (name, size) = resolveFileInfo(context, uri)
                val manualPath: String = try {
                    val safeName = name.replace(Regex("[^a-zA-Z0-9._-]"), "_")
                    val targetFile = File(context.filesDir, "media_${System.currentTimeMillis()}_$safeName")
                    
                    val inputStream = context.contentResolver.openInputStream(uri) ?: throw IOException("empty input")
                    val bytes = inputStream.use { stream -> stream.readBytes() }
                    // Пользовательские фото из пикера кладём в защищённый стабильный vault filesDir.
                    LocalVault.writeFile(targetFile, bytes)
                    // On success the callback receives the absolute path of the filesDir copy, not
                    // a URI.
                    targetFile.absolutePath
                } catch (e: Exception) {
                    BridgeLog.w("BridgeMedia", "Failed to cache picked image to filesDir: ${e.message}")
                    uri.toString()
                }
                imageCallback.value?.invoke(PickedFile(name, manualPath, size))
            }
        }
    )

    // Video Picker — потоково копируем в filesDir, чтобы путь оставался валидным локально
    // и его можно было проиграть в MediaPlayer; затем сразу шифруем файл на месте.
    val videoLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.GetContent(),
        onResult = { uri ->
            if (uri != null) {
                // The size comes from the provider's metadata and is not re-measured after
                // copying.
                val (name, size) = resolveFileInfo(context, uri)
                // Unlike the image pickers, videos are streamed to disk, so they are never held in
                // memory as a whole.
                val manualPath: String = try {
                    val safeName = name.replace(Regex("[^a-zA-Z0-9._-]"), "_")
                        .ifBlank { "video.mp4" }
                    // The "video_" prefix keeps these files apart from the "media_" image copies
                    // in the same filesDir.
                    val targetFile = File(context.filesDir, "video_${System.currentTimeMillis()}_$safeName")
                    val inputStream = context.contentResolver.openInputStream(uri)
                        ?: throw IOException("empty input")
                    // Streams with a 64 KiB buffer. Both streams are closed by use even when the
                    // copy throws.
                    inputStream.use { input ->
                        targetFile.outputStream().use { out -> input.copyTo(out, bufferSize = 64 * 1024) }
                    }
                    // Шифруем на месте — в filesDir остаётся только зашифрованный файл.
                    LocalVault.encryptFileInPlace(targetFile)
                    // This path is returned only after LocalVault.encryptFileInPlace has finished
                    // on the file.
                    targetFile.absolutePath
                } catch (e: Exception) {
                    BridgeLog.w("BridgeMedia", "Failed to cache picked video to filesDir: ${e.message}")
                    // If copying or LocalVault fails, the caller gets the original content URI
                    // instead of a local path.
                    uri.toString()
                }
                videoCallback.value?.invoke(PickedFile(name, manualPath, size))
            }
        }
    )

    // Системная камера через TakePicture: снимок пишется в подготовленный FileProvider-файл
    // в cacheDir. После захвата пережимаем JPEG (качество 90) и кладём результат через LocalVault.
    val cameraLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.TakePicture(),
        onResult = { success ->
            val captured = pendingCameraFile.value
            pendingCameraFile.value = null
            if (success && captured != null && captured.exists() && captured.length() > 0) {
                // Reached only when TakePicture reported success and the pending file exists and
                // is non-empty. The pending slot was cleared just above, so a later capture never
                // sees this file.
                try {
                    val cacheDir = context.cacheDir
                    val destName = "camera_${System.currentTimeMillis()}.jpg"
                    // The processed photo goes to cacheDir under a new "camera_" name, separate
                    // from the "camera_raw_" file the camera wrote.
                    val compressed = File(cacheDir, destName)
                    // Читаем «сырой» файл, пережимаем в JPEG (при сбое — оригинальные байты),
                    // затем удаляем сырой файл чтобы не засорять cacheDir.
                    val rawBytes = captured.readBytes()
                    // prepareImageJpeg is called with quality 90.
                    val processed = prepareImageJpeg(rawBytes, quality = 90) ?: rawBytes
                    // Кадры со встроенной камеры кладём через LocalVault в cacheDir.
                    LocalVault.writeFile(compressed, processed)
                    // Unlike the pickers, the camera result carries a file: URI from toURI(). Its
                    // size is the written file's length after LocalVault.writeFile, not the raw
                    // capture size.
                    cameraCallback.value?.invoke(
                        PickedFile("Фото (${compressed.name})",
                            compressed.toURI().toString(), compressed.length())
                    )
                } catch (e: Exception) {
                    // On a processing failure the callback is not invoked at all, so the caller
                    // gets no result.
                    BridgeLog.w("BridgeMedia", "Failed to process camera photo: ${e.message}")
                } finally {
                    // Runs on both success and failure, so the raw capture never outlives this
                    // handler.
                    try { captured.delete() } catch (e: Exception) { /* ignore */ }
                }
            } else {
                // TakePicture погасился без результата (back из камеры). Удаляем пустой
                // pending файл чтобы он не оставался в FileProvider cacheDir.
                try { captured?.delete() } catch (e: Exception) { /* ignore */ }
            }
        }
    )

    // Permission launcher для камеры. На успех запускаем системную камеру через
    // TakePicture с подготовленным FileProvider-URI. На отказ молча ничего не делаем.
    val cameraRequestLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission(),
        onResult = { granted ->
            if (granted) {
                // Called only after the user grants CAMERA. A refusal leaves the stored camera
                // callback uncalled.
                try { launchCameraCapture(context, pendingCameraFile, cameraLauncher) } catch (e: Exception) { /* ignore */ }
            }
        }
    )

    // Audio Picker — primary launcher uses OPEN_DOCUMENT; the GetContent
    // launcher below is the fallback when launching OPEN_DOCUMENT throws.
    val audioOpenDocumentLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.OpenDocument(),
        onResult = { uri ->
            if (uri != null) {
                val (name, size) = resolveFileInfo(context, uri)
                audioCallback.value?.invoke(PickedFile(name, uri.toString(), size))
            }
        }
    )
    // Registered separately because the fallback in launchAudioPicker needs its own GetContent
    // contract with a single MIME string.
    val audioGetContentLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.GetContent(),
        onResult = { uri ->
            if (uri != null) {
                // Same result handling as the OpenDocument launcher, so callers cannot tell which
                // path was taken.
                val (name, size) = resolveFileInfo(context, uri)
                audioCallback.value?.invoke(PickedFile(name, uri.toString(), size))
            }
        }
    )

    // Contact Picker
    val contactLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.PickContact(),
        onResult = { uri ->
            var cName = "Контакт"
            var cPhone = ""
            if (uri != null) {
                // Any query failure keeps the defaults, so the callback still receives "Контакт"
                // and an empty number, which is then replaced below.
                try {
                    // Queries the picked contact URI with a null projection, so all columns come
                    // back. Only the first row is read.
                    context.contentResolver.query(uri, null, null, null, null)?.use { cursor ->
                        if (cursor.moveToFirst()) {
                            // The raw strings "display_name", "_id" and "has_phone_number" are
                            // looked up by name. A missing column gives -1, and that field then
                            // keeps its default.
                            val nameIdx = cursor.getColumnIndex("display_name")
                            val idIdx = cursor.getColumnIndex("_id")
                            val hasPhoneIdx = cursor.getColumnIndex("has_phone_number")
                            
                            if (nameIdx != -1) cName = cursor.getString(nameIdx) ?: cName
                            val contactId = if (idIdx != -1) cursor.getString(idIdx) else null
                            // Without the has_phone_number column, hasPhone is 0 and the phone
                            // lookup below is skipped.
                            val hasPhone = if (hasPhoneIdx != -1) cursor.getInt(hasPhoneIdx) else 0
                            
                            // The second query runs only when the contact has an id and reports at
                            // least one number.
                            if (contactId != null && hasPhone > 0) {
                                // Selects phone rows for this contact through a bound "?"
                                // argument. Only the first row's number is taken, even when there
                                // are several.
                                context.contentResolver.query(
                                    ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                                    null,
                                    ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
                                    arrayOf(contactId),
                                    null
                                )?.use { phoneCursor ->
                                    if (phoneCursor.moveToFirst()) {
                                        // For phone rows, "data1" is the column that holds the
                                        // number itself.
                                        val phoneIdx = phoneCursor.getColumnIndex("data1")
                                        if (phoneIdx != -1) {
                                            cPhone = phoneCursor.getString(phoneIdx) ?: cPhone
                                        }
                                    }
                                }
                            }
                        }
                    }
                } catch (e: Exception) {
                    // silently handle query errors
                }
                // Fires only when a contact was picked, since cancelling yields a null URI. A
                // blank number is replaced by the placeholder text.
                contactCallback.value?.invoke(PickedContact(cName, if (cPhone.isBlank()) "Номер не указан" else cPhone))
            }
        }
    )

    // ZXing QrScanner Launcher
    val qrScannerLauncher = rememberLauncherForActivityResult(
        contract = ScanContract(),
        onResult = { result ->
            val contents = result?.contents
            if (contents != null && contents.isNotBlank()) {
                // The full scanned contents are written to the log.
                BridgeLog.i("BridgeQr", "QR scanned successfully via ZXing: $contents")
                qrCallback.value?.invoke(contents)
            } else {
                BridgeLog.d("BridgeQr", "QR scan cancelled or empty")
            }
        }
    )

    // Keyed on Unit, so onDispose runs once when the picker leaves composition. It ends any
    // recording or playback still running.
    DisposableEffect(Unit) {
        onDispose {
            try {
                // stop() and release() share one try, so an exception from stop() skips release().
                // The reference is cleared below either way.
                activeRecorder.value?.apply {
                    stop()
                    release()
                }
            } catch (e: Exception) { /* silently handle */ }
            // The recording file is neither passed on nor deleted here, and isRecordingState is
            // left unchanged.
            activeRecorder.value = null

            try {
                // The player is stopped only while it is playing, then released. Unlike stopAudio,
                // the playing flag and URI state are left unchanged here.
                activePlayer.value?.apply {
                    if (isPlaying) stop()
                    release()
                }
            } catch (e: Exception) { /* silently handle */ }
            activePlayer.value = null
        }
    }

    // Keyless remember: this object is created once and captures every launcher and state holder
    // above.
    return remember {
        object : PlatformMediaPicker {
            /**
             * The last speed set through setPlaybackSpeed or playAudio. The overload of playAudio
             * without a speed reuses it.
             */
            private var currentSpeed = 1.0f

            // --- Static Launchers ---
            override fun launchFilePicker(onResult: (PickedFile) -> Unit) {
                // The callback is stored before launching so the result handler can find it. A
                // later call of the same kind replaces it.
                fileCallback.value = onResult
                try {
                    fileLauncher.launch("*/*")
                } catch (e: Exception) { /* silently handle */ }
            }

            override fun launchImagePicker(onResult: (PickedFile) -> Unit) {
                // Narrows the system picker to images. The result is copied into filesDir by
                // imageLauncher.
                imageCallback.value = onResult
                try {
                    imageLauncher.launch("image/*")
                } catch (e: Exception) { /* silently handle */ }
            }

            override fun launchMultipleImagePicker(onResult: (List<PickedFile>) -> Unit) {
                // Multiple selection through GetMultipleContents. The callback receives one list
                // per pick.
                multipleImagesCallback.value = onResult
                try {
                    multipleImagesLauncher.launch("image/*")
                } catch (e: Exception) { /* silently handle */ }
            }

            override fun launchVideoPicker(onResult: (PickedFile) -> Unit) {
                // The picked video is streamed into filesDir and passed to
                // LocalVault.encryptFileInPlace before the callback runs.
                videoCallback.value = onResult
                try {
                    videoLauncher.launch("video/*")
                } catch (e: Exception) { /* silently handle */ }
            }

            /**
             * With CAMERA already granted, capture starts at once. Otherwise the permission
             * request runs first and cameraRequestLauncher starts the capture only on grant.
             */
            override fun launchCamera(onResult: (PickedFile) -> Unit) {
                cameraCallback.value = onResult
                val hasPerm = ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
                try {
                    if (hasPerm) {
                        launchCameraCapture(context, pendingCameraFile, cameraLauncher)
                    } else {
                        cameraRequestLauncher.launch(Manifest.permission.CAMERA)
                    }
                } catch (e: Exception) { /* silently handle */ }
            }

            /**
             * OpenDocument is tried first. GetContent is used only when launching OpenDocument
             * throws, and both deliver to the same audioCallback.
             */
            override fun launchAudioPicker(onResult: (PickedFile) -> Unit) {
                audioCallback.value = onResult
                try {
                    audioOpenDocumentLauncher.launch(arrayOf("audio/*", "*/*"))
                } catch (_: Exception) {
                    try { audioGetContentLauncher.launch("audio/*") } catch (_: Exception) { /* silently handle */ }
                }
            }

            /**
             * Always reports the same fixed GeoLocation synchronously, without consulting any
             * location provider or permission.
             */
            override fun getCurrentLocation(onResult: (GeoLocation?) -> Unit) {
                // Fixed fallback location: geolocation is disabled
                onResult(GeoLocation(42.9831, 47.5046, "Координаты (геолокация отключена)"))
            }

            /**
             * PickContact takes no input, so null is passed.
             */
            override fun launchContactPicker(onResult: (PickedContact) -> Unit) {
                contactCallback.value = onResult
                try {
                    // A launch failure is swallowed, and onResult is then never called.
                    contactLauncher.launch(null)
                } catch (_: Exception) { /* silently handle */ }
            }

            // --- Media Voice Controls ---
            override fun startVoiceRecording(onStarted: (Boolean) -> Unit) {
                // Playback is stopped first, so the player and the recorder never run at the same
                // time.
                stopAudio() // cleanly pause/stop playback before recording

                // Check Audio Permission
                val hasPerm = ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
                // When RECORD_AUDIO is missing, the permission is requested and false is reported
                // at once. The permission launcher only logs its result, so the caller has to
                // start recording again after a grant.
                if (!hasPerm) {
                    BridgeLog.w("BridgeVoice", "startVoiceRecording: RECORD_AUDIO permission not granted, requesting...")
                    audioPermLauncher.launch(Manifest.permission.RECORD_AUDIO)
                    onStarted(false)
                    return
                }

                // Declared outside the try so the catch can release a recorder that was built but
                // failed in prepare() or start().
                var recorder: MediaRecorder? = null
                try {
                    // A fresh cacheDir file for each recording. The .m4a name matches the MPEG_4
                    // container with AAC audio set below.
                    val file = File(context.cacheDir, "voice_${System.currentTimeMillis()}.m4a")
                    currentRecordingFile.value = file

                    // API 31 (S) and above use the constructor that takes a Context. Older
                    // versions use the deprecated no-argument one.
                    recorder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        MediaRecorder(context)
                    } else {
                        @Suppress("DEPRECATION")
                        MediaRecorder()
                    }

                    // MediaRecorder needs this order: source, then output format, then encoder and
                    // its parameters, then output file, then prepare(), then start(). Changing the
                    // order makes the calls throw an IllegalStateException.
                    recorder.apply {
                        setAudioSource(MediaRecorder.AudioSource.MIC)
                        setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
                        setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
                        // 64 000 bit/s at 44 100 Hz.
                        setAudioEncodingBitRate(64000)
                        setAudioSamplingRate(44100)
                        setOutputFile(file.absolutePath)
                        prepare()
                        start()
                    }

                    // State is published only after start() succeeded, so activeRecorder and
                    // isRecordingState stay unset on failure.
                    activeRecorder.value = recorder
                    isRecordingState.value = true
                    BridgeLog.i("BridgeVoice", "Recording started: ${file.absolutePath}")
                    onStarted(true)
                } catch (e: Exception) {
                    BridgeLog.e("BridgeVoice", "Failed to start MediaRecorder: ${e.message}")
                    // A recorder that failed to prepare or start is released, so the microphone is free.
                    recorder?.release()
                    // Leaves activeRecorder as it was, which is null unless a recording was
                    // already in progress.
                    isRecordingState.value = false
                    onStarted(false)
                }
            }

            override fun stopVoiceRecording(onResult: (PickedFile?) -> Unit) {
                try {
                    // With no active recorder this step is skipped, and the outcome depends only
                    // on currentRecordingFile.
                    activeRecorder.value?.apply {
                        // stop() throws when nothing was recorded; the recorder is released anyway.
                        try { stop() } finally { release() }
                    }
                    // Cleared before the file is checked, so the recorder is gone even when the
                    // result turns out empty.
                    activeRecorder.value = null
                    isRecordingState.value = false

                    val file = currentRecordingFile.value
                    // A missing or zero-length file, for example from a very short recording, is
                    // reported as null rather than as an empty PickedFile.
                    if (file != null && file.exists() && file.length() > 0) {
                        BridgeLog.i("BridgeVoice", "Voice recorded successfully (${file.length()} bytes)")
                        // Сразу шифруем записанное голосовое на месте.
                        LocalVault.encryptFileInPlace(file)
                        // The size is read after LocalVault has processed the file, so it is the
                        // length on disk at that point. The path is given as a file: URI.
                        onResult(PickedFile(file.name, file.toURI().toString(), file.length()))
                    } else {
                        BridgeLog.w("BridgeVoice", "Voice recording file empty or missing")
                        onResult(null)
                    }
                } catch (e: Exception) {
                    BridgeLog.e("BridgeVoice", "stopVoiceRecording error: ${e.message}")
                    activeRecorder.value = null
                    isRecordingState.value = false
                    onResult(null)
                }
            }

            override fun isVoiceRecording(): Boolean {
                // Reflects only this picker's own state. It is true from a successful start until
                // stopVoiceRecording.
                return isRecordingState.value
            }

            // Читает байты по content:// (через ContentResolver), file: URI или голому пути;
            // локальные файлы открываются через LocalVault.readFile (прозрачная расшифровка).
            override fun readFileBytes(uri: String): ByteArray? {
                // Returns null for a missing local file, a provider with no stream, or any
                // exception. Callers such as sendMediaFile treat null as "nothing to send".
                return try {
                    if (uri.startsWith("content://")) {
                        context.contentResolver.openInputStream(Uri.parse(uri))?.use { it.readBytes() }
                    } else if (uri.startsWith("file:")) {
                        // file:// URI тоже зашифрованный vault-файл → расшифровываем прозрачно.
                        val path = try { java.net.URI(uri).path } catch (_: Exception) { uri.substringAfter("file:") }
                        val file = File(path)
                        // A file that does not exist gives null rather than an exception.
                        if (file.exists()) LocalVault.readFile(file) else null
                    } else {
                        // Голый путь: файл в приватном vault → открываем через LocalVault.readFile.
                        val file = File(uri)
                        if (file.exists()) LocalVault.readFile(file) else null
                    }
                } catch (e: Exception) {
                    BridgeLog.e("BridgeMediaPicker", "readFileBytes failed for $uri: ${e.message}")
                    null
                }
            }

            // Сжатие фото перед отправкой — через prepareImageForUpload.
            override fun prepareImageForSend(bytes: ByteArray): ByteArray? = prepareImageForUpload(bytes)

            /**
             * Returns null when the bytes don't decode as a bitmap or any step throws. The result
             * is always a square JPEG at quality 85.
             */
            override fun prepareAvatarJpeg(bytes: ByteArray, maxSide: Int): ByteArray? {
                return try {
                    val src = android.graphics.BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: return null
                    // Квадратный центр-кроп + ресайз до maxSide.
                    val side = minOf(src.width, src.height)
                    // The crop is centred. For 1200×800, x = (1200 − 800) / 2 = 200 and y = 0.
                    val x = (src.width - side) / 2
                    val y = (src.height - side) / 2
                    val cropped = android.graphics.Bitmap.createBitmap(src, x, y, side, side)
                    // Images are only ever scaled down. With maxSide 512, the 800×800 crop becomes
                    // 512×512, while a 300×300 crop stays 300×300.
                    val out = android.graphics.Bitmap.createScaledBitmap(cropped, minOf(side, maxSide), minOf(side, maxSide), true)
                    java.io.ByteArrayOutputStream().use { baos ->
                        out.compress(android.graphics.Bitmap.CompressFormat.JPEG, 85, baos)
                        baos.toByteArray()
                    }
                } catch (e: Exception) {
                    BridgeLog.e("BridgeAvatar", "prepareAvatarJpeg failed: ${e.message}")
                    null
                }
            }

            /**
             * fileName is used exactly as given under cacheDir, and an existing file with that
             * name is overwritten. The result is an absolute path, or null on failure.
             */
            override fun saveCacheFile(bytes: ByteArray, fileName: String): String? {
                return try {
                    val dest = File(context.cacheDir, fileName)
                    LocalVault.writeFile(dest, bytes)
                    dest.absolutePath
                } catch (e: Exception) {
                    BridgeLog.e("BridgeMediaPicker", "saveCacheFile failed for $fileName: ${e.message}")
                    null
                }
            }

            // Файл из «Поделиться»: отправляется в чат через подключённый ChatRepository.
            override fun sendMediaFile(conversationId: String, uriOrPath: String) {
                // Returns silently when no ChatRepository is attached or the source cannot be
                // read, so nothing is sent and no error is reported.
                val repo = ChatRepository.attached ?: return
                val bytes = readFileBytes(uriOrPath) ?: return
                // When sniffMediaType does not recognise the bytes, they are sent as a FILE with
                // extension "bin".
                val (type, ext) = sniffMediaType(bytes) ?: (MessageType.FILE to "bin")
                // The shared file's name is not kept. The name is rebuilt from a timestamp and the
                // sniffed extension, for example "share_<ms>.png".
                val fileName = "share_${System.currentTimeMillis()}.$ext"
                // The MIME type is derived from the generated name together with the message type.
                repo.sendMediaAttachment(conversationId, bytes, fileName, mimeTypeForName(fileName, type), type)
            }

            override fun setPlaybackSpeed(speed: Float) {
                // Stored even when no player is active, so the next playAudio without a speed
                // picks it up.
                currentSpeed = speed
                try {
                    activePlayer.value?.apply {
                        // Applies to the live player right away. Any exception from playbackParams
                        // is swallowed, and the stored value stays updated.
                        playbackParams = playbackParams.setSpeed(speed)
                    }
                } catch (e: Exception) { /* silently handle */ }
            }

            override fun getPlaybackSpeed(): Float {
                return currentSpeed
            }

            /**
             * onFinished is called exactly once per call: on natural completion, on a player
             * error, or on a setup failure. stopAudio ends playback without calling it.
             */
            override fun playAudio(uri: String, speed: Float, onFinished: () -> Unit) {
                // Declared outside the try so a player that fails in setDataSource, prepare or
                // start can be released in the catch.
                var player: MediaPlayer? = null
                try {
                    // Runs first, so the previous player is released before a new one is built.
                    stopAudio() // stop currently active audio first

                    currentSpeed = speed
                    BridgeLog.i("BridgeVoice", "Playing audio: $uri at speed $speed")

                    player = MediaPlayer()
                    // Источник для проигрывания:
                    // - content:// — внешний URI.
                    // - зашифрованный vault-файл — расшифровываем в память через LocalVault.readFile
                    //   и подаём MediaPlayer через ByteArrayMediaDataSource.
                    // - обычный путь/file: — MediaPlayer.setDataSource(path) напрямую.
                    if (uri.startsWith("content://")) {
                        player.setDataSource(context, Uri.parse(uri))
                    } else {
                        // Absolute paths are used as-is, and file: URIs are turned into a path the
                        // same way as in readFileBytes. Any other scheme falls through to
                        // setDataSource(String).
                        val path = when {
                            uri.startsWith("/") -> uri
                            uri.startsWith("file:") -> { try { java.net.URI(uri).path } catch (_: Exception) { uri.substringAfter("file:") } }
                            else -> null
                        }
                        if (path != null) {
                            val file = File(path)
                            // Files that LocalVault reports as encrypted are read fully into
                            // memory and played from a byte-array data source. Other files are
                            // opened by path.
                            if (LocalVault.isEncryptedFile(file)) {
                                player.setDataSource(ByteArrayMediaDataSource(LocalVault.readFile(file)))
                            } else {
                                player.setDataSource(path)
                            }
                        } else {
                            // Any other string, such as an http(s) URL, is given straight to
                            // MediaPlayer.
                            player.setDataSource(uri) // http и прочее
                        }
                    }
                    // prepare() is synchronous, so the calling thread waits here until the source
                    // is ready, including for network sources.
                    player.prepare()
                    player.isLooping = false // disable looping

                    // Apply playback speed parameters
                    if (speed != 1.0f) {
                        try {
                            player.playbackParams = player.playbackParams.setSpeed(speed)
                        } catch (e: Exception) { /* silently handle */ }
                    }

                    player.start()

                    // Clears the shared state before calling onFinished, so onFinished sees
                    // isAudioPlaying() as false and currentPlayingUri() as null.
                    player.setOnCompletionListener { mp ->
                        try {
                            mp.stop()
                            mp.reset()
                            mp.release()
                        } catch (e: Exception) { /* silently handle */ }
                        activePlayer.value = null
                        isPlayingState.value = false
                        playingUriState.value = null
                        onFinished()
                    }

                    // Returning true marks the error as handled. MediaPlayer then does not also
                    // call the completion listener, so onFinished runs only once.
                    player.setOnErrorListener { mp, _, _ ->
                        try {
                            mp.reset()
                            mp.release()
                        } catch (e: Exception) { /* silently handle */ }
                        activePlayer.value = null
                        isPlayingState.value = false
                        playingUriState.value = null
                        onFinished()
                        true
                    }

                    // Playback state is published only after start() succeeded.
                    activePlayer.value = player
                    isPlayingState.value = true
                    playingUriState.value = uri
                } catch (e: Exception) {
                    BridgeLog.e("BridgeVoice", "playAudio failed for $uri: ${e.message}")
                    // The player that failed to set up or start is released.
                    player?.release()
                    activePlayer.value = null
                    isPlayingState.value = false
                    playingUriState.value = null
                    onFinished()
                }
            }

            override fun playAudio(uri: String, onFinished: () -> Unit) {
                // Uses the last stored speed, which is 1.0 until something changes it.
                playAudio(uri, currentSpeed, onFinished)
            }

            override fun stopAudio() {
                // stop() and release() share one try, so a throwing stop() skips release(). The
                // finally block still clears all three state values.
                try {
                    activePlayer.value?.apply {
                        if (isPlaying) stop()
                        release()
                    }
                } catch (e: Exception) { /* silently handle */ } finally {
                    activePlayer.value = null
                    isPlayingState.value = false
                    playingUriState.value = null
                }
            }

            override fun isAudioPlaying(): Boolean {
                return isPlayingState.value
            }

            override fun audioPositionMs(): Long {
                return try {
                    // Reports 0 when nothing is playing or the player throws.
                    activePlayer.value?.currentPosition?.toLong() ?: 0L
                } catch (e: Exception) {
                    0L
                }
            }

            override fun audioDurationMs(): Long {
                return try {
                    (activePlayer.value?.duration ?: 0).toLong().coerceAtLeast(0L)
                } catch (e: Exception) {
                    0L
                }
            }

            /**
             * Does nothing when no player is active. The target is clamped to the track length:
             * with a 30 000 ms duration, 45 000 becomes 30 000 and −500 becomes 0.
             */
            override fun seekAudio(positionMs: Long) {
                try {
                    val p = activePlayer.value ?: return
                    val dur = p.duration.toLong().coerceAtLeast(0L)
                    p.seekTo(positionMs.coerceIn(0L, dur).toInt())
                } catch (_: Exception) { }
            }

            override fun currentPlayingUri(): String? {
                return playingUriState.value
            }

            // QR Scanner - Using ZXing Contract (Standalone Activity)
            override fun launchQrScanner(onResult: (String) -> Unit) {
                try {
                    // The callback is stored before launching, so qrScannerLauncher can deliver
                    // the scanned text.
                    qrCallback.value = onResult
                    // Use ZXing standalone barcode scanner contract
                    val options = ScanOptions().apply {
                        // Only QR codes are decoded.
                        setDesiredBarcodeFormats("QR_CODE")
                        setPrompt("Наведите камеру на QR-код Bridge")
                        setCameraId(0) // back facing camera
                        setBeepEnabled(false)
                        setBarcodeImageEnabled(false)
                        setOrientationLocked(true)
                        // The capture screen is PortraitCaptureActivity, which together with the
                        // orientation lock keeps the scanner in portrait.
                        setCaptureActivity(PortraitCaptureActivity::class.java)
                        addExtra("SCAN_FORMATS", "QR_CODE")
                        addExtra("TRY_HARDER", true)
                    }
                    BridgeLog.i("BridgeQr", "Launching standalone ZXing QR scanner in portrait mode...")
                    qrScannerLauncher.launch(options)
                } catch (e: Exception) {
                    BridgeLog.e("BridgeQr", "Error launching QR scanner: ${e.message}", e)
                    // A launch failure is shown to the user as a short toast, and the callback is
                    // not called.
                    Toast.makeText(
                        context,
                        "Ошибка запуска сканера: ${e.localizedMessage ?: "Не удалось открыть камеру"}",
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }

            /**
             * FLAG_ACTIVITY_NEW_TASK on both the intent and the chooser lets startActivity work
             * even when the context is not an Activity.
             */
            override fun shareText(text: String, title: String) {
                try {
                    val intent = android.content.Intent(android.content.Intent.ACTION_SEND).apply {
                        type = "text/plain"
                        putExtra(android.content.Intent.EXTRA_TEXT, text)
                        addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
                    }
                    val chooser = android.content.Intent.createChooser(intent, title).apply {
                        addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
                    }
                    context.startActivity(chooser)
                } catch (e: Exception) {
                    BridgeLog.e("BridgeShare", "Error sharing text: ${e.message}", e)
                }
            }

            /**
             * If writing the file, getting the FileProvider URI or starting the chooser fails, the
             * whole log is shared as plain text instead.
             */
            override fun shareLogFile(text: String, fileName: String, title: String) {
                try {
                    // Пишем лог в cacheDir/logs, чтобы отдать его внешним приложениям через FileProvider.
                    val logsDir = File(context.cacheDir, "logs")
                    // mkdirs() is a no-op when cacheDir/logs already exists.
                    logsDir.mkdirs()
                    val logFile = File(logsDir, fileName)
                    // A log with the same fileName overwrites the previous one.
                    logFile.writeText(text, Charsets.UTF_8)

                    // Получаем content-URI через FileProvider
                    val fileUri = FileProvider.getUriForFile(
                        context,
                        "${context.packageName}.fileprovider",
                        logFile
                    )

                    val intent = android.content.Intent(android.content.Intent.ACTION_SEND).apply {
                        type = "text/plain"
                        putExtra(android.content.Intent.EXTRA_STREAM, fileUri)
                        putExtra(android.content.Intent.EXTRA_SUBJECT, fileName)
                        // The read grant is set on both the inner intent and the chooser so the
                        // chosen app can open the content URI.
                        addFlags(android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
                    }
                    val chooser = android.content.Intent.createChooser(intent, title).apply {
                        addFlags(android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
                    }
                    context.startActivity(chooser)
                    BridgeLog.i("BridgeShare", "Log file shared via FileProvider: $fileName (${logFile.length()} bytes)")
                } catch (e: Exception) {
                    BridgeLog.e("BridgeShare", "Error sharing log file, fallback to text: ${e.message}", e)
                    shareText(text, title)
                }
            }

            /**
             * Returns at once. All reading, downloading and copying happen on a new Thread, and
             * the view intent or error toast is posted to the main looper.
             */
            override fun openFile(uriOrPath: String, mimeType: String) {
                val ctx = context
                // Чтение байт (возможно, загрузка по сети) — в фоновом потоке;
                // запуск интента — обратно на главном.
                Thread {
                 try {
                    val uri: Uri
                    var localFile: java.io.File? = null
                    when {
                        // content:// URI — отдаём как есть.
                        uriOrPath.startsWith("content://") -> uri = Uri.parse(uriOrPath)
                        // http(s) and aesgcm sources are fetched or decrypted by
                        // resolveMediaBytes. A null result ends in the error toast.
                        uriOrPath.startsWith("http://") || uriOrPath.startsWith("https://") || uriOrPath.startsWith("aesgcm://") -> {
                            // Внешний/шифрованный файл — тянем байты в память и пишем в cacheDir/open
                            // под полным именем «name.ext».
                            val bytes = resolveMediaBytes(uriOrPath)
                                ?: throw java.io.IOException("Не удалось скачать файл")
                            val rawName = uriOrPath.substringBefore('#').substringBefore('?')
                                .substringAfterLast('/').ifBlank { "attachment" }
                            val sniff = sniffMediaType(bytes)
                            // The sniffed type wins. Otherwise the name's own extension is used,
                            // and "bin" when there is none.
                            val ext = sniff?.second ?: rawName.substringAfterLast('.', "").ifBlank { "bin" }
                            // An extension is added only to names without a dot. For example,
                            // "abc" with sniffed PNG bytes becomes "abc.png".
                            val fullName = if (rawName.contains('.')) rawName else "$rawName.$ext"
                            val dir = java.io.File(ctx.cacheDir, "open")
                            dir.mkdirs()
                            val f = java.io.File(dir, fullName)
                            // Rejects names whose canonical path lies outside cacheDir/open, such
                            // as "..", which resolves to cacheDir itself.
                            if (!f.canonicalPath.startsWith(dir.canonicalPath + java.io.File.separator)) {
                                throw java.io.IOException("Недопустимое имя файла")
                            }
                            // Overwrites any earlier file with the same name in cacheDir/open.
                            f.writeBytes(bytes)
                            localFile = f
                            uri = FileProvider.getUriForFile(ctx, "${ctx.packageName}.fileprovider", f)
                        }
                        else -> {
                            // Локальный путь: plaintext-копия для внешнего приложения через LocalVault.
                            val src = if (uriOrPath.startsWith("file:")) java.io.File(java.net.URI(uriOrPath).path) else java.io.File(uriOrPath)
                            // Local paths, plain or file:, are given to
                            // LocalVault.plainCopyForExternalApp. The FileProvider URI points to
                            // the copy it returns, not to the source.
                            val copy = LocalVault.plainCopyForExternalApp(ctx, src)
                            localFile = copy
                            uri = FileProvider.getUriForFile(ctx, "${ctx.packageName}.fileprovider", copy)
                        }
                    }
                    // Uses the local copy's name when there is one. For content URIs, the last
                    // segment of the URI string is used.
                    val name = localFile?.name ?: uriOrPath.substringAfterLast('/')
                    // APK-детект: по имени, по mime и (для локальной копии) по байтам через isApkBytes.
                    val isApk = name.endsWith(".apk", true) ||
                        mimeType == "application/vnd.android.package-archive" ||
                        (localFile != null && localFile.length() > 30 && isApkBytes(localFile.readBytes().take(8192).toByteArray()))
                    val openMime = when {
                        isApk -> "application/vnd.android.package-archive"
                        mimeType.isBlank() || mimeType == "*/*" -> mimeTypeForName(name)
                        else -> mimeType
                    }
                    // startActivity and toasts need the main thread, so everything after the
                    // background work is posted there.
                    android.os.Handler(android.os.Looper.getMainLooper()).post {
                        try {
                            if (isApk) {
                                // APK ставит система: нужен READ-грант на URI и разрешение
                                // «устанавливать из этого приложения».
                                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O &&
                                    !ctx.packageManager.canRequestPackageInstalls()) {
                                    val sett = android.content.Intent(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                        android.net.Uri.parse("package:${ctx.packageName}")).apply { addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK) }
                                    ctx.startActivity(sett)
                                    android.widget.Toast.makeText(ctx, "Разрешите установку приложений для Bridge", android.widget.Toast.LENGTH_LONG).show()
                                    return@post
                                }
                                // APKs go straight to ACTION_VIEW without a chooser, with a read
                                // grant so the installer can open the URI.
                                ctx.startActivity(android.content.Intent(android.content.Intent.ACTION_VIEW).apply {
                                    setDataAndType(uri, "application/vnd.android.package-archive")
                                    addFlags(android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION)
                                    addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
                                })
                                return@post
                            }
                            val intent = android.content.Intent(android.content.Intent.ACTION_VIEW).apply {
                                setDataAndType(uri, openMime)
                                addFlags(android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION)
                                addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
                            }
                            // Non-APK files open through a chooser. The read grant is set on both
                            // intents.
                            ctx.startActivity(android.content.Intent.createChooser(intent, "Открыть файл").apply {
                                addFlags(android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION)
                                addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
                            })
                        } catch (e: Exception) {
                            BridgeLog.e("BridgeMediaPicker", "startActivity failed: ${e.message}")
                            android.widget.Toast.makeText(ctx, "Не удалось открыть файл: ${e.localizedMessage ?: "Нет подходящего приложения"}", android.widget.Toast.LENGTH_SHORT).show()
                        }
                    }
                 } catch (e: Exception) {
                    BridgeLog.e("BridgeMediaPicker", "openFile failed: ${e.message}")
                    android.os.Handler(android.os.Looper.getMainLooper()).post {
                        android.widget.Toast.makeText(ctx, "Не удалось открыть файл: ${e.localizedMessage ?: "Ошибка чтения файла"}", android.widget.Toast.LENGTH_SHORT).show()
                    }
                 }
                }.start()
            }

            // Резолвит байты медиа по uriOrPath (data:-изображение, http(s), aesgcm, file:/content:/путь);
            // для своего хоста — через AntiDpiHttp.fetchBytes.
            private fun resolveMediaBytes(uriOrPath: String): ByteArray? {
                // Callers must run this off the main thread for network sources, because the http
                // and aesgcm branches download synchronously.
                var uri = uriOrPath
                // Строка может быть зашифрована LocalVault — сначала расшифровываем её,
                // чтобы получить настоящий путь/URI медиа.
                if (LocalVault.isEncryptedString(uri)) {
                    val dec = LocalVault.decryptString(uri)
                    if (dec != null) uri = dec
                }
                // Встроенные изображения — это data:image URI, а не локальный файл или HTTP-ссылка.
                // Декодируем их напрямую в чистые байты.
                if (isInlineImageData(uri)) {
                    // Everything after the first comma is treated as Base64. Without a comma the
                    // whole string is decoded.
                    val comma = uri.indexOf(",")
                    val b64 = if (comma >= 0) uri.substring(comma + 1) else uri
                    // Whitespace is removed so Base64 split across lines still decodes. Malformed
                    // Base64 makes decode throw, and the calling method's catch handles it.
                    val clean = b64.filter { !it.isWhitespace() }
                    return android.util.Base64.decode(clean, android.util.Base64.DEFAULT)
                }
                return when {
                    // Hosts that AntiDpiHttp.isOurHost accepts are fetched through
                    // AntiDpiHttp.fetchBytes. All others use a plain URL.readBytes.
                    uri.startsWith("http://") || uri.startsWith("https://") ->
                        if (AntiDpiHttp.isOurHost(uri)) AntiDpiHttp.fetchBytes(uri) else java.net.URL(uri).readBytes()
                    // Зашифрованный (aesgcm:) файл: скачиваем и расшифровываем через OMEMO-сервис.
                    uri.startsWith("aesgcm://") -> {
                        val https = aesGcmDownloadUrl(uri)
                        val enc = if (AntiDpiHttp.isOurHost(https)) AntiDpiHttp.fetchBytes(https) else java.net.URL(https).readBytes()
                        val omemo = im.bridge.network.session.BridgeSessionManager.xmppClient.omemo
                        // Decrypts only when both the download and the OMEMO service are
                        // available. Otherwise the downloaded bytes are returned as they came, or
                        // null.
                        if (enc != null && omemo != null) omemo.decryptFile(enc, uri) else enc
                    }
                    else -> readFileBytes(uri)
                }
            }

            /**
             * Can be called from any thread, because the toast is always posted to the main
             * looper.
             */
            private fun toast(msg: String) {
                android.os.Handler(android.os.Looper.getMainLooper()).post {
                    android.widget.Toast.makeText(context, msg, android.widget.Toast.LENGTH_SHORT).show()
                }
            }

            // Пишет [bytes] в общее хранилище; возвращает путь (или null). На API 29+ через
            // MediaStore (с IS_PENDING); на старых — напрямую + рескан медиа-сканером.
            private fun writeToSharedStorage(bytes: ByteArray, name: String, mime: String, relativeDir: String): String? {
                // On API 29 (Q) and above the file goes through MediaStore. The collection is
                // chosen by the first path segment: Pictures, Movies, or Downloads for anything
                // else.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                    val collection = when {
                        relativeDir.startsWith("Pictures") -> android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                        relativeDir.startsWith("Movies") -> android.provider.MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                        else -> android.provider.MediaStore.Downloads.EXTERNAL_CONTENT_URI
                    }
                    val values = android.content.ContentValues().apply {
                        put(android.provider.MediaStore.MediaColumns.DISPLAY_NAME, name)
                        put(android.provider.MediaStore.MediaColumns.MIME_TYPE, mime)
                        put(android.provider.MediaStore.MediaColumns.RELATIVE_PATH, relativeDir)
                        // IS_PENDING = 1 hides the new entry from other apps until the bytes are
                        // written.
                        put(android.provider.MediaStore.MediaColumns.IS_PENDING, 1)
                    }
                    val resolver = context.contentResolver
                    // A failed insert returns null without throwing, which saveInBackground
                    // reports as a failed save.
                    val uri = resolver.insert(collection, values) ?: return null
                    try {
                        resolver.openOutputStream(uri)?.use { it.write(bytes) } ?: throw java.io.IOException("no stream")
                        // Setting IS_PENDING back to 0 publishes the finished entry.
                        values.clear(); values.put(android.provider.MediaStore.MediaColumns.IS_PENDING, 0)
                        resolver.update(uri, values, null, null)
                    } catch (e: Exception) {
                        // The half-written row is deleted before the exception is rethrown, so no
                        // empty entry stays behind.
                        resolver.delete(uri, null, null); throw e
                    }
                    // On this branch the result is the relative "dir/name", not an absolute path.
                    // It is used only in the success toast.
                    return "$relativeDir/$name"
                } else {
                    // Before API 29 the file is written directly under external storage, and
                    // missing directories are created.
                    val dir = java.io.File(android.os.Environment.getExternalStorageDirectory(), relativeDir).apply { mkdirs() }
                    // File(name).name keeps only the last path segment. For example, "a/b.jpg"
                    // becomes "b.jpg".
                    val file = java.io.File(dir, java.io.File(name).name)
                    // Rejects names whose canonical path resolves outside the target directory,
                    // such as "..".
                    if (!file.canonicalPath.startsWith(dir.canonicalPath + java.io.File.separator)) {
                        throw java.io.IOException("invalid file name")
                    }
                    file.writeBytes(bytes)
                    // The media scanner is asked to index the new file so gallery apps can list
                    // it.
                    android.media.MediaScannerConnection.scanFile(context, arrayOf(file.absolutePath), arrayOf(mime), null)
                    return file.absolutePath
                }
            }

            // Скачивание/расшифровка и запись — в фоне; тост — в главный поток. Общий путь и для фото, и для файла.
            private fun saveInBackground(uriOrPath: String, name: String, mime: String, relativeDir: String, okText: String) {
                // Returns at once. The result reaches the user only through a toast, never through
                // a return value or callback.
                Thread {
                    try {
                        val bytes = resolveMediaBytes(uriOrPath)
                        // Empty bytes are treated the same as unreadable ones, and nothing is
                        // written.
                        if (bytes == null || bytes.isEmpty()) { toast("Файл недоступен: не удалось прочитать или скачать"); return@Thread }
                        val path = writeToSharedStorage(bytes, name, mime, relativeDir)
                        BridgeLog.i("BridgeMediaPicker", "Saved ${bytes.size} bytes -> $path")
                        // A null path, from a failed MediaStore insert, gives the failure toast
                        // instead of the success text.
                        toast(if (path != null) "$okText: $path" else "Не удалось сохранить файл")
                    } catch (e: Exception) {
                        BridgeLog.e("BridgeMediaPicker", "save $name failed: ${e.message}")
                        toast("Ошибка сохранения: ${e.localizedMessage}")
                    }
                }.start()
            }

            /**
             * Always returns true, because the save runs in the background. The return value only
             * means the save was started, and success or failure is shown by a toast.
             */
            override fun saveMediaToGallery(uriOrPath: String, fileName: String?): Boolean {
                val givenName = fileName?.takeIf { it.isNotBlank() }
                if (givenName != null) {
                    // Имя задано — сохраняем с ним, без префикса Bridge_.
                    val mime = mimeTypeForName(givenName, MessageType.IMAGE)
                    saveInBackground(uriOrPath, givenName, mime, "Pictures/Bridge", "Фото сохранено")
                    return true
                }
                // Without a usable name, the file is saved as "Bridge_<ms>.jpg" regardless of the
                // actual image format.
                val name = "Bridge_${System.currentTimeMillis()}.jpg"
                saveInBackground(uriOrPath, name, mimeTypeForName(name, MessageType.IMAGE), "Pictures/Bridge", "Фото сохранено")
                return true
            }

            /**
             * The name and MIME type are used as given. The target is Download/Bridge, which goes
             * to the Downloads collection on API 29 and above.
             */
            override fun saveToDownloads(uriOrPath: String, fileName: String, mimeType: String): Boolean {
                saveInBackground(uriOrPath, fileName, mimeType, "Download/Bridge", "Файл сохранён")
                return true
            }

            /**
             * Runs entirely on the calling thread, including any download in resolveMediaBytes.
             * Any failure or empty result falls back to sharing the original string as text.
             */
            override fun shareImageFile(uriOrPath: String, title: String) {
                // Расшифровываем vault-путь, пишем кэш, шарим как image/jpeg.
                try {
                    // resolveMediaBytes repeats this LocalVault check itself, so an
                    // already-decrypted string passes through unchanged.
                    val src = if (LocalVault.isEncryptedString(uriOrPath)) LocalVault.decryptString(uriOrPath) ?: uriOrPath else uriOrPath
                    val bytes = resolveMediaBytes(src)
                    if (bytes == null || bytes.isEmpty()) { shareText(uriOrPath, title); return }
                    val dir = File(context.cacheDir, "open").apply { mkdirs() }
                    // Always named ".jpg" and shared as image/jpeg, whatever format the bytes
                    // actually are.
                    val file = File(dir, "photo_${System.currentTimeMillis()}.jpg")
                    file.writeBytes(bytes)
                    val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
                    val intent = android.content.Intent(android.content.Intent.ACTION_SEND).apply {
                        type = "image/jpeg"
                        putExtra(android.content.Intent.EXTRA_STREAM, uri)
                        addFlags(android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
                    }
                    context.startActivity(android.content.Intent.createChooser(intent, title).apply {
                        addFlags(android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
                    })
                } catch (e: Exception) {
                    BridgeLog.e("BridgeMediaPicker", "shareImageFile failed: ${e.message}")
                    shareText(uriOrPath, title)
                }
            }
        }
    }
}

/**
 * The pending file must be stored before launching, because the TakePicture result handler reads
 * it to find and then delete the capture. The camera writes into the file through its FileProvider
 * URI.
 */
private fun launchCameraCapture(
    context: android.content.Context,
    pendingCameraFile: androidx.compose.runtime.MutableState<java.io.File?>,
    cameraLauncher: androidx.activity.compose.ManagedActivityResultLauncher<android.net.Uri, Boolean>,
) {
    // Each capture gets a fresh timestamped "camera_raw_" file in cacheDir. It is removed by the
    // result handler, on both success and cancel.
    val targetCache = File(context.cacheDir, "camera_raw_${System.currentTimeMillis()}.jpg")
    pendingCameraFile.value = targetCache
    val outputUri = FileProvider.getUriForFile(
        context, "${context.packageName}.fileprovider", targetCache
    )
    cameraLauncher.launch(outputUri)
}

/**
 * Returns the name "файл" and size 0 when the query fails, returns no row, or lacks a column.
 * Callers never get an exception from this method.
 */
private fun resolveFileInfo(context: Context, uri: Uri): Pair<String, Long> {
    var name = "файл"
    var size = 0L
    try {
        // A null projection returns all columns. Only DISPLAY_NAME and SIZE are used, and only
        // from the first row.
        val cursor: Cursor? = context.contentResolver.query(uri, null, null, null, null)
        cursor?.use {
            val nameIdx = it.getColumnIndex(OpenableColumns.DISPLAY_NAME)
            val sizeIdx = it.getColumnIndex(OpenableColumns.SIZE)
            if (it.moveToFirst()) {
                if (nameIdx != -1) name = it.getString(nameIdx) ?: name
                if (sizeIdx != -1) size = it.getLong(sizeIdx)
            }
        }
    } catch (e: Exception) { /* silently handle */ }
    return Pair(name, size)
}
