/*
 * Runs the support chat screen: it polls the support history every 12 seconds, shows it as message
 * bubbles, and sends text with an optional screenshot. The picker hands a Uri to prepareImage on
 * the IO dispatcher, which returns a JPEG data URL. That URL is held in shot until a send
 * succeeds. Sent messages are merged into the same chat state that polling overwrites, and Bubble
 * decodes each data URL back into a Bitmap for display.
 */
package space.elroria.vpn.ui.screens

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Base64
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Send
import androidx.compose.material.icons.outlined.AttachFile
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Photo
import androidx.compose.material.icons.outlined.SupportAgent
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import space.elroria.vpn.api.Api
import space.elroria.vpn.api.SupportMessage
import space.elroria.vpn.ui.EmptyState
import space.elroria.vpn.ui.Tone
import space.elroria.vpn.ui.auraFieldColors
import space.elroria.vpn.ui.rememberRunner
import space.elroria.vpn.ui.timeOf
import space.elroria.vpn.ui.theme.accent2
import space.elroria.vpn.ui.theme.accentSoft
import space.elroria.vpn.ui.theme.card
import space.elroria.vpn.ui.theme.textFaint
import space.elroria.vpn.ui.theme.textMain

/**
 * Longest allowed side, in pixels, of an uploaded screenshot. prepareImage uses it both for
 * power-of-two subsampling and for the final exact downscale.
 */
private const val MAX_SIDE = 1600

/** Чат поддержки: переписка с фоновым опросом и отправкой скриншота (сжатие через Android Bitmap). */
@Composable
fun SupportScreen(onMessage: (String) -> Unit, modifier: Modifier = Modifier) {
  val ctx = LocalContext.current

  // Held oldest-first: a sent message is appended at the end, and the list is reversed for
  // display.
  var chat by remember { mutableStateOf<List<SupportMessage>>(emptyList()) }
  var draft by remember { mutableStateOf("") }
  // Attached screenshot as a data URL; an empty string means nothing is attached.
  var shot by remember { mutableStateOf("") }
  // Disables the send button and swaps its icon for a spinner while a request is in flight.
  var sending by remember { mutableStateOf(false) }
  val run = rememberRunner(onMessage)

  // При ошибке отправки снимаем флаг и передаём сообщение дальше.
  val sendFailed =
    remember(onMessage) {
      { msg: String ->
        sending = false
        onMessage(msg)
      }
    }
  // runSend reports failures through sendFailed, which clears sending. Without it the spinner
  // would stay and the button would remain disabled.
  val runSend = rememberRunner(sendFailed)

  /* Скриншот ужимаем: PhotoPicker → PickVisualMedia, затем BitmapFactory/Bitmap. */
  val picker =
    rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
      if (uri != null) {
        // Decoding and compressing a full-size photo is heavy, so it runs on the IO dispatcher,
        // and shot is set only after it finishes.
        run {
          val data = withContext(Dispatchers.IO) { prepareImage(ctx, uri) }
          shot = data
          onMessage("Скриншот прикреплён")
        }
      }
    }

  /* Опрос сообщений каждые 12 сек. */
  LaunchedEffect(Unit) {
    // The loop lives as long as the screen's composition and is cancelled with it; each tick
    // replaces the whole list with the server's copy.
    while (true) {
      try {
        chat = Api.supportHistory()
      } catch (_: Throwable) {
        // ошибку игнорируем — ждём следующий тик
      }
      delay(12_000)
    }
  }

  Column(modifier = modifier.fillMaxSize().padding(horizontal = 12.dp)) {
    if (chat.isEmpty()) {
      Box(modifier = Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
        EmptyState(
          title = "Напишите нам",
          detail = "Опишите проблему — ответим здесь же. Можно приложить скриншот.",
          icon = Icons.Outlined.SupportAgent,
          tone = Tone.Info,
        )
      }
    } else {
      // With reverseLayout the first item sits at the bottom, so reversing puts the newest message
      // at the bottom and the list stays anchored there.
      val rev = chat.reversed()
      LazyColumn(
        modifier = Modifier.weight(1f),
        reverseLayout = true,
        verticalArrangement = Arrangement.spacedBy(8.dp),
      ) {
        // Keys must be unique in a LazyColumn, which is why sending deduplicates by id.
        items(rev, key = { it.id }) { Bubble(it) }
      }
    }

    if (shot.isNotEmpty()) {
      Row(
        modifier =
          Modifier.fillMaxWidth()
            .padding(top = 8.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(card)
            .padding(start = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
      ) {
        Icon(Icons.Outlined.Photo, null, modifier = Modifier.size(18.dp), tint = accentSoft)
        Spacer(Modifier.width(10.dp))
        Text(
          "Скриншот прикреплён",
          modifier = Modifier.weight(1f),
          color = textMain,
          fontSize = 13.sp,
        )
        // Clearing shot hides this row and, with an empty draft, disables sending again.
        IconButton(onClick = { shot = "" }) {
          Icon(Icons.Outlined.Close, "Убрать", tint = textFaint)
        }
      }
    }

    Row(modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
      IconButton(onClick = {
        picker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
      }) {
        Icon(Icons.Outlined.AttachFile, "Скриншот", tint = textMain)
      }
      OutlinedTextField(
        value = draft,
        onValueChange = { draft = it.take(4000) },
        modifier = Modifier.weight(1f),
        placeholder = { Text("Сообщение…") },
        singleLine = false,
        maxLines = 4,
        shape = RoundedCornerShape(20.dp),
        colors = auraFieldColors(),
      )
      // Sending needs either non-blank text or an attachment, so an image can be sent with an
      // empty message.
      IconButton(
        enabled = !sending && (draft.isNotBlank() || shot.isNotEmpty()),
        onClick = {
          sending = true
          runSend {
            val saved = Api.supportSend(text = draft.trim(), image = shot)
            // A poll may already have brought this message in; distinctBy keeps the first copy, so
            // the list never holds the same id twice.
            chat = (chat + saved).distinctBy { it.id }
            // The draft and the attachment are cleared only on success, so after a failure the
            // user can retry without re-entering them.
            draft = ""
            shot = ""
            // Success path. Failures reset the flag in sendFailed instead.
            sending = false
          }
        },
      ) {
        if (sending) {
          CircularProgressIndicator(
            modifier = Modifier.size(20.dp),
            color = accentSoft,
            strokeWidth = 2.dp,
          )
        } else {
          Icon(
            Icons.AutoMirrored.Outlined.Send,
            "Отправить",
            tint = if (draft.isBlank() && shot.isEmpty()) textFaint else accentSoft,
          )
        }
      }
    }
  }
}

/** Пузырёк переписки: image (dataUrl → Bitmap) + текст + ts. */
@Composable
private fun Bubble(m: SupportMessage) {
  // Messages from "me" align to the end and use the accent background; all others align to the
  // start on the card colour.
  val mine = m.from == "me"
  Row(
    modifier = Modifier.fillMaxWidth(),
    horizontalArrangement = if (mine) Arrangement.End else Arrangement.Start,
    verticalAlignment = Alignment.Top,
  ) {
    // The arguments are topStart, topEnd, bottomEnd, bottomStart, so the small 4dp corner forms a
    // tail on the sender's side.
    val shape =
      if (mine) RoundedCornerShape(16.dp, 16.dp, 4.dp, 16.dp)
      else RoundedCornerShape(16.dp, 16.dp, 16.dp, 4.dp)
    Column(
      modifier =
        Modifier.widthIn(max = 280.dp)
          .clip(shape)
          .background(if (mine) accent2 else card)
          .padding(horizontal = 12.dp, vertical = 10.dp),
      verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
      if (m.image.isNotEmpty()) {
        // Caching by id and image length keeps the base64 decode out of every recomposition; if
        // decoding fails, the image is simply not shown.
        val bmp = remember(m.id, m.image.length) { decodeImage(m.image) }
        bmp?.let { bm ->
          Image(
            bitmap = bm.asImageBitmap(),
            contentDescription = "скриншот",
            modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)),
          )
        }
      }
      if (m.text.isNotEmpty()) {
        Text(text = m.text, color = textMain, fontSize = 14.sp, lineHeight = 20.sp)
      }
      Text(
        text = timeOf(m.ts),
        modifier = Modifier.align(Alignment.End),
        color = if (mine) Color(0xCCDCE6FF) else textFaint,
        fontSize = 10.5.sp,
      )
    }
  }
}

/* data:image/jpeg;base64,…  → Bitmap через android.util.Base64. */
private fun decodeImage(dataUrl: String): Bitmap? =
  runCatching {
      // Only the part after the comma in "data:image/jpeg;base64,..." is decoded. Without a comma
      // the payload is empty and no bitmap results.
      val b64 = dataUrl.substringAfter(",", "")
      val bytes = Base64.decode(b64, Base64.DEFAULT)
      BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
    }
    .getOrNull()

/* Скриншот: PhotoPicker (PickVisualMedia в ActivityResultContracts).
   Декод через BitmapFactory.Options.inSampleSize при превышении лимита + повторное сжатие JPEG
   в диапазонное качество; итог — data:image/jpeg;base64,… */
private fun prepareImage(context: Context, uri: Uri): String {
  // inJustDecodeBounds reads only outWidth and outHeight, without allocating pixels, so the sample
  // size can be chosen first.
  val probe = BitmapFactory.Options().apply { inJustDecodeBounds = true }
  context.contentResolver.openInputStream(uri).use { BitmapFactory.decodeStream(it, null, probe) }

  var sample = 1
  // This doubles sample while halving again would still reach MAX_SIDE. Example: for 4000x3000,
  // 4000/2=2000 ≥ 1600 gives sample 2, then 4000/4=1000 stops, so decoding gives about 2000x1500.
  while (maxOf(probe.outWidth, probe.outHeight) / (sample * 2) >= MAX_SIDE) sample *= 2

  // The second stream is needed because the first one was consumed by the bounds probe.
  val opts = BitmapFactory.Options().apply { inSampleSize = sample }
  var bitmap =
    context.contentResolver.openInputStream(uri).use {
      BitmapFactory.decodeStream(it, null, opts)
    } ?: error("Не удалось открыть картинку")

  // Финальное уменьшение до MAX_SIDE (без апскейла).
  val k = kotlin.math.min(1f, MAX_SIDE / maxOf(bitmap.width, bitmap.height).toFloat())
  if (k < 1f) {
    // Continuing the example, k = 1600/2000 = 0.8, so 2000x1500 becomes 1600x1200 with filtering.
    // Images already within MAX_SIDE keep their size.
    bitmap = Bitmap.createScaledBitmap(bitmap, (bitmap.width * k).toInt(), (bitmap.height * k).toInt(), true)
  }

  // Понижаем quality JPEG, пока не вписались в ~1.4MB.
  var quality = 85
  var data: ByteArray
  // Qualities tried are 85, 73, 61, 49 and 37. After 37 the loop ends even if the result is still
  // above 1,400,000 bytes.
  do {
    ByteArrayOutputStream().also { os ->
      bitmap.compress(Bitmap.CompressFormat.JPEG, quality, os)
      data = os.toByteArray()
    }
    quality -= 12
  } while (data.size > 1_400_000 && quality > 35)

  // NO_WRAP keeps the base64 on one line, so the data URL is a single unbroken string.
  return "data:image/jpeg;base64," + Base64.encodeToString(data, Base64.NO_WRAP)
}
