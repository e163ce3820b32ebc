/*
 * Runs the whole sign-in flow in one composable, whose local state moves through login,
 * registration, email-code verification and password reset steps. The primary button calls submit,
 * which checks the fields for the current step inside run. run starts the Api call on the
 * composition's coroutine scope, drops overlapping requests through busy and turns exceptions into
 * the error banner. Responses pass through handle, which either gives a token to onLoggedIn or
 * moves to VERIFY with a notice and a 60-second resend cooldown. go makes manual step changes, and
 * a separate link mode on the login step hands pasted text to onLinkLogin without calling Api.
 */
package space.elroria.vpn.ui.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ErrorOutline
import androidx.compose.material.icons.outlined.Link
import androidx.compose.material.icons.outlined.MarkEmailRead
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import space.elroria.vpn.R
import space.elroria.vpn.api.Api
import space.elroria.vpn.ui.Banner
import space.elroria.vpn.ui.PrimaryButton
import space.elroria.vpn.ui.SecondaryButton
import space.elroria.vpn.ui.Tone
import space.elroria.vpn.ui.auraFieldColors
import space.elroria.vpn.ui.theme.accent
import space.elroria.vpn.ui.theme.line
import space.elroria.vpn.ui.theme.panel
import space.elroria.vpn.ui.theme.textMuted

/**
 * onLoggedIn receives only a non-empty token taken from an Api response; onLinkLogin receives the
 * link text exactly as typed, untrimmed, and does nothing by default.
 */
@Composable
fun AuthScreen(
    onLoggedIn: (String) -> Unit,
    onLinkLogin: (String) -> Unit = {},
    ) {
  // Every field is held with plain remember, so values survive recomposition but are rebuilt when
  // the composable leaves and re-enters composition. Email is never cleared, so it carries across
  // steps.
  var email by remember { mutableStateOf("") }
  var step by remember { mutableStateOf(Step.LOGIN) }
  var password by remember { mutableStateOf("") }
  var repeatPassword by remember { mutableStateOf("") }
  var invite by remember { mutableStateOf("") }
  var code by remember { mutableStateOf("") }
  // An empty string means no banner; error and notice are drawn only when non-empty.
  var error by remember { mutableStateOf("") }
  var notice by remember { mutableStateOf("") }
  var busy by remember { mutableStateOf(false) }
  // Seconds left before a code can be resent. The keyed LaunchedEffect below waits one second and
  // decrements, which changes its key and relaunches it, so 60 reaches 0 in about a minute and
  // then stops.
  var cooldown by remember { mutableIntStateOf(0) }
  var linkValue by remember { mutableStateOf("") }
  // Only drawn on the LOGIN step, and go never resets it, so an open link form is still open after
  // returning to LOGIN.
  var linkMode by remember { mutableStateOf(false) }
  val scope = rememberCoroutineScope()
  val validEmail = remember { { Regex("^[^\\s@]+@[^\\s@]+\\.[^\\s@]{2,}$").matches(email.trim()) } }

  // Clears both messages and the code on every move, but clears the passwords only when entering
  // LOGIN or REGISTER; a move to RESET keeps them. It leaves busy and cooldown unchanged.
  fun go(target: Step) {
    step = target
    error = ""
    notice = ""
    code = ""
    if (target == Step.LOGIN || target == Step.REGISTER) {
      password = ""
      repeatPassword = ""
    }
  }

  // Runs one request at a time and turns failures into the error banner.
  fun run(block: suspend () -> Unit) {
    // A second tap while a request is in flight is silently ignored; the primary button also gets
    // busy to show progress.
    if (busy) return
    // Only error is reset here; any notice stays visible while the request runs.
    error = ""
    busy = true
    scope.launch {
      try {
        block()
      } catch (e: Exception) {
        // Server-unreachable failures get a fixed message; anything else shows the exception's
        // message or a generic fallback when it has none.
        error =
            if (Api.isServerDown(e))
              "Сервер AuraVPN сейчас недоступен. Попробуйте через пару минут — проверять ничего не нужно."
            else e.message ?: "Что-то пошло не так"
      } finally {
        // Runs on every exit, including a validation return@run, which ends the block normally, so
        // busy can never stay stuck.
        busy = false
      }
    }
  }

  // Logs in when a token came back, otherwise switches to code verification.
  fun handle(token: String?, needsVerification: Boolean, responseEmail: String?, reason: String? = "") {
    // A null or empty token falls through to the verification check.
    if (!token.isNullOrEmpty()) {
      onLoggedIn(token)
      return
    }
    // When there is no token and no verification request, nothing changes and no message is shown.
    if (needsVerification) {
      // Prefers the server's email; the fallback is the typed text, which is not trimmed.
      email = responseEmail ?: email
      step = Step.VERIFY
      code = ""
      // Only the login branch passes a reason; other callers use the default "", so they get the
      // short message. For example, reason "new_device" adds the sentence explaining why a code is
      // needed.
      notice =
          if (reason == "new_device" || reason == "login_code")
            "Мы отправили код на $email — так никто не войдёт в ваш аккаунт, зная только пароль."
          else "Мы отправили код на $email"
      // Starting the cooldown here disables the resend button for the next 60 seconds.
      cooldown = 60
    }
  }

  // Each branch checks its inputs first. Setting error and returning from run skips the Api call
  // while still clearing busy.
  fun submit() {
    when (step) {
      Step.VERIFY ->
          run {
            // The code field already keeps only digits and at most six of them, so a length under
            // 6, such as "12345", means the code is incomplete.
            if (code.trim().length < 6) {
              error = "Введите 6 цифр из письма"
              return@run
            }
            val response = Api.verifyEmail(email.trim(), code.trim())
            handle(response.token, response.needsVerification, response.email)
          }
      Step.RESET ->
          run {
            if (!validEmail()) {
              error = "Введите корректную почту"
              return@run
            }
            // If this throws, run shows the error and the step stays at RESET; on success the step
            // is set directly, not through go, so the password fields keep their contents.
            Api.resetRequest(email.trim())
            step = Step.RESET_CODE
            // The wording is the same whether or not the account exists.
            notice = "Если аккаунт с такой почтой есть, мы отправили на неё код"
            cooldown = 60
          }
      Step.RESET_CODE ->
          run {
            if (code.trim().length < 6) {
              error = "Введите 6 цифр из письма"
              return@run
            }
            // Counts raw characters without trimming, so spaces count toward the 8.
            if (password.length < 8) {
              error = "Новый пароль — минимум 8 символов"
              return@run
            }
            if (password != repeatPassword) {
              error = "Пароли не совпадают"
              return@run
            }
            // A successful reset either logs in with the returned token or asks for verification,
            // both through handle.
            val response = Api.resetConfirm(email.trim(), code.trim(), password)
            handle(response.token, response.needsVerification, response.email)
          }
      Step.LOGIN ->
          run {
            if (!validEmail()) {
              error = "Введите корректную почту"
              return@run
            }
            if (password.isEmpty()) {
              error = "Введите пароль"
              return@run
            }
            // The only call that forwards reason, which changes the verification notice.
            val response = Api.login(email.trim(), password)
            handle(response.token, response.needsVerification, response.email, response.reason)
          }
      Step.REGISTER ->
          run {
            if (!validEmail()) {
              error = "Введите корректную почту"
              return@run
            }
            if (password.length < 8) {
              error = "Пароль — минимум 8 символов"
              return@run
            }
            if (password != repeatPassword) {
              error = "Пароли не совпадают"
              return@run
            }
            // Invite input is limited to 9 digits, so at most 999999999 fits in Int and
            // toIntOrNull never overflows; an empty field becomes null.
            val response = Api.register(email.trim(), password, invite.trim().toIntOrNull())
            handle(response.token, response.needsVerification, response.email)
          }
    }
  }

  // Expiry ticker for the resend cooldown.
  LaunchedEffect(cooldown) { if (cooldown > 0) { delay(1000); cooldown -= 1 } }
  // LOGIN and REGISTER have no title here and use the welcome text below.
  val title = when (step) {
    Step.VERIFY -> "Подтверждение почты"
    Step.RESET, Step.RESET_CODE -> "Восстановление пароля"
    else -> ""
  }
  // Exhaustive over Step, so a new step value will not compile until it gets a button label.
  val action = when (step) {
    Step.VERIFY -> "Подтвердить"
    Step.RESET -> "Получить код"
    Step.RESET_CODE -> "Сохранить пароль"
    Step.LOGIN -> "Войти"
    Step.REGISTER -> "Зарегистрироваться"
  }

  // Centered when the content fits; verticalScroll lets the form scroll when it does not.
  Column(
      modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
      horizontalAlignment = Alignment.CenterHorizontally,
      verticalArrangement = Arrangement.Center,
  ) {
    // Branded logo mark.
    Box(
        modifier =
            Modifier.size(76.dp).clip(CircleShape).background(accent.copy(alpha = 0.14f)).border(BorderStroke(1.dp, line), CircleShape),
        contentAlignment = Alignment.Center,
    ) {
      // Decorative only, so it has no content description.
      Image(painter = painterResource(R.drawable.logo_aura), contentDescription = null, modifier = Modifier.size(42.dp))
    }
    Spacer(Modifier.height(18.dp))

    Text(
        if (title.isNotEmpty()) title else "Добро пожаловать в AuraVPN",
        fontSize = 23.sp,
        fontWeight = FontWeight.SemiBold,
        textAlign = TextAlign.Center,
        lineHeight = 30.sp,
    )
    Spacer(Modifier.height(6.dp))
    Text(
        when (step) {
          Step.VERIFY, Step.RESET_CODE -> "Введите код из письма"
          Step.RESET -> "Пришлём код для нового пароля на почту"
          Step.LOGIN -> "Войдите, чтобы подключиться"
          Step.REGISTER -> "Создайте аккаунт — это займёт минуту"
        },
        color = textMuted,
        fontSize = 14.sp,
        textAlign = TextAlign.Center,
    )
    Spacer(Modifier.height(22.dp))

    Column(
        modifier =
            Modifier.fillMaxWidth()
                .clip(RoundedCornerShape(22.dp))
                .background(panel)
                .border(BorderStroke(1.dp, line), RoundedCornerShape(22.dp))
                .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
      if (notice.isNotEmpty()) Banner(notice, icon = Icons.Outlined.MarkEmailRead, tone = Tone.Info)

      // VERIFY and RESET_CODE hide the email field, so the address entered earlier is used as is.
      if (step == Step.LOGIN || step == Step.REGISTER || step == Step.RESET) {
        OutlinedTextField(
            email,
            { email = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Email") },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
            singleLine = true,
            shape = RoundedCornerShape(12.dp),
            colors = auraFieldColors(),
        )
      }
      if (step == Step.VERIFY || step == Step.RESET_CODE) {
        OutlinedTextField(
            code,
            { code = it.filter { character -> character.isDigit() }.take(6) },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Код") },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
            singleLine = true,
            shape = RoundedCornerShape(12.dp),
            colors = auraFieldColors(),
        )
      }
      // On RESET_CODE this field holds the new password, which is checked against repeatPassword.
      if (step == Step.LOGIN || step == Step.REGISTER || step == Step.RESET_CODE) {
        OutlinedTextField(
            password,
            { password = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text(if (step == Step.RESET_CODE) "Новый пароль" else "Пароль") },
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
            singleLine = true,
            shape = RoundedCornerShape(12.dp),
            colors = auraFieldColors(),
        )
      }
      if (step == Step.REGISTER || step == Step.RESET_CODE) {
        OutlinedTextField(
            repeatPassword,
            { repeatPassword = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Повторите пароль") },
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
            singleLine = true,
            shape = RoundedCornerShape(12.dp),
            colors = auraFieldColors(),
        )
      }
      if (step == Step.REGISTER) {
        OutlinedTextField(
            invite,
            { invite = it.filter { character -> character.isDigit() }.take(9) },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Приглашение") },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            singleLine = true,
            shape = RoundedCornerShape(12.dp),
            colors = auraFieldColors(),
        )
      }
      if (error.isNotEmpty()) Banner(error, icon = Icons.Outlined.ErrorOutline, tone = Tone.Bad)

      PrimaryButton(
          text = action,
          onClick = { submit() },
          modifier = Modifier.fillMaxWidth(),
          busy = busy,
      )

      // Step-specific navigation, with one button at each end because of SpaceBetween.
      Row(
          modifier = Modifier.fillMaxWidth(),
          horizontalArrangement = Arrangement.SpaceBetween,
          verticalAlignment = Alignment.Top,
      ) {
        when (step) {
          Step.VERIFY, Step.RESET_CODE -> {
            TextButton(
                onClick = {
                  run {
                    // The step is read when the coroutine runs: VERIFY asks for a new verification
                    // code, and RESET_CODE repeats the reset request for the same email.
                    if (step == Step.VERIFY) {
                      Api.resendCode(email.trim())
                      notice = "Новый код отправлен."
                      cooldown = 60
                    } else {
                      Api.resetRequest(email.trim())
                      notice = "Код отправлен повторно."
                      cooldown = 60
                    }
                  }
                },
                enabled = cooldown == 0,
            ) { Text(if (cooldown > 0) "Ещё раз через $cooldown с" else "Отправить снова") }
            // go clears the entered code and both passwords on the way back.
            TextButton(onClick = { go(Step.LOGIN) }) { Text("Назад") }
          }
          Step.RESET -> {
            // An invisible placeholder keeps the single Back button at the right-hand end.
            Spacer(Modifier.width(1.dp))
            TextButton(onClick = { go(Step.LOGIN) }) { Text("Назад") }
          }
          Step.LOGIN -> {
            TextButton(onClick = { go(Step.RESET) }) { Text("Забыли пароль?") }
            TextButton(onClick = { go(Step.REGISTER) }) { Text("Регистрация") }
          }
          Step.REGISTER -> {
            TextButton(onClick = { go(Step.RESET) }) { Text("Забыли пароль?") }
            TextButton(onClick = { go(Step.LOGIN) }) { Text("Уже есть аккаунт?") }
          }
        }
      }

      // Link login is an extra mode of the LOGIN step rather than a separate step.
      if (step == Step.LOGIN && !linkMode) {
        TextButton(onClick = { linkMode = true }, modifier = Modifier.fillMaxWidth()) {
          Text("Войти по ссылке")
        }
      }
      if (step == Step.LOGIN && linkMode) {
        OutlinedTextField(
            linkValue,
            { linkValue = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Ссылка") },
            singleLine = true,
            shape = RoundedCornerShape(12.dp),
            colors = auraFieldColors(),
        )
        Text(
            "Подключиться можно сразу, без аккаунта. Магазин, поддержка и реферальная программа станут доступны после регистрации — подписку из бота потом можно перенести в аккаунт.",
            color = textMuted,
            fontSize = 12.sp,
            lineHeight = 16.sp,
        )
        SecondaryButton(
            text = "Подключиться по ссылке",
            onClick = { onLinkLogin(linkValue) },
            modifier = Modifier.fillMaxWidth(),
            enabled = linkValue.isNotBlank(),
            icon = Icons.Outlined.Link,
        )
        TextButton(onClick = { linkMode = false }, modifier = Modifier.fillMaxWidth()) {
          Text("Назад")
        }
      }

      // Shown on both code-entry steps as a hint when the email has not arrived.
      if (step == Step.VERIFY || step == Step.RESET_CODE) {
        Text(
            "Письмо не пришло? Проверьте папку «Спам».",
            modifier = Modifier.fillMaxWidth(),
            color = textMuted,
            fontSize = 12.sp,
            textAlign = TextAlign.Center,
        )
      }
    }
  }
}
