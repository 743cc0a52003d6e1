/*
 * Builds the app's root Compose UI. It collects the view model's state, hosts a navigation graph
 * with six routes, and forwards Firebase auth changes and lifecycle resumes into the view model.
 * Each route wraps its own list content in AegisScreenScaffold, which puts a shared header and an
 * optional notice banner above that content in one LazyColumn. All route changes go through
 * navigateTo, which ignores requests for the current route and keeps one back stack rooted at the
 * operations route. Sign-in opens a dialog controlled by local state, and both sign-in completion
 * and sign-out end by reporting the new user id and email to the view model.
 */
package com.example.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.credentials.CredentialManager
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import androidx.navigation.NavHostController
import com.example.data.firebase.GoogleAuthHelper
import com.example.ui.components.AegisAppShellHeader
import com.example.ui.components.GoogleSignInSheetDialog
import com.example.ui.components.TacticalBackground
import com.example.ui.navigation.AegisDestination
import com.example.ui.screens.bedsideScreenContent
import com.example.ui.screens.incidentBoardScreenContent
import com.example.ui.screens.intakeScreenContent
import com.example.ui.screens.operationsScreenContent
import com.example.ui.screens.pediatricScreenContent
import com.example.ui.screens.regionalScreenContent
import com.example.ui.state.IncidentUiState
import com.example.ui.state.IncidentViewModel
import com.example.ui.theme.AegisColors
import com.google.firebase.Firebase
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.auth
import androidx.compose.runtime.rememberCoroutineScope

/**
 * Passing false for observeFirebaseAuth skips the auth listener effect entirely, so the view model
 * then only hears about auth from the dialog and sign-out callbacks below.
 */
@Composable
fun AegisTriageApp(viewModel: IncidentViewModel, observeFirebaseAuth: Boolean = true) {
    // collectAsStateWithLifecycle only collects while the lifecycle is at least STARTED, so state
    // changes made in the background appear when the screen returns.
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()
    val navController = rememberNavController()
    val backStackEntry by navController.currentBackStackEntryAsState()
    // This is recomputed whenever the back stack changes, and the navigate lambdas below capture
    // it, so navigateTo always compares against the route that was showing at the last
    // recomposition.
    val currentDestination = AegisDestination.fromRoute(backStackEntry?.destination?.route)
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Keyed on context, so a different context gets a fresh CredentialManager instead of reusing
    // one bound to an old context.
    val credentialManager = remember(context) { CredentialManager.create(context) }
    // Plain remember, not rememberSaveable, so an open sign-in dialog is not restored after the
    // activity is recreated.
    var showSignInDialog by remember { mutableStateOf(false) }

    if (observeFirebaseAuth) {
        // Keyed on Unit, so the listener is registered once when this enters composition and
        // removed when it leaves.
        DisposableEffect(Unit) {
            val firebaseAuth =
                try {
                    Firebase.auth
                } catch (_: Exception) {
                    null
                }
            if (firebaseAuth == null) {
                // DisposableEffect must still return an onDispose result, so the no-Firebase
                // branch returns an empty one.
                onDispose {}
            } else {
                val listener =
                    FirebaseAuth.AuthStateListener { auth ->
                        val user = auth.currentUser
                        viewModel.onAuthStateChanged(user?.uid, user?.email)
                    }
                firebaseAuth.addAuthStateListener(listener)
                val current = firebaseAuth.currentUser
                // The current user is pushed right away as well as through the listener, so
                // onAuthStateChanged can receive the same uid and email twice and must tolerate
                // repeats.
                viewModel.onAuthStateChanged(current?.uid, current?.email)
                onDispose {
                    firebaseAuth.removeAuthStateListener(listener)
                }
            }
        }
    }

    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on lifecycleOwner, so the observer moves to a new owner if one replaces the old one.
    DisposableEffect(lifecycleOwner) {
        val observer =
            LifecycleEventObserver { _, event ->
                if (event == Lifecycle.Event.ON_RESUME) {
                    // ON_RESUME also fires on the first start, so onAppResumed runs at launch as
                    // well as on each return from the background.
                    viewModel.onAppResumed()
                }
            }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    TacticalBackground {
        // The status bar, navigation bar and IME insets are applied once here, so every route's
        // content already sits clear of system bars and the keyboard.
        NavHost(
            navController = navController,
            startDestination = AegisDestination.OPERATIONS.route,
            modifier =
                Modifier
                    .fillMaxSize()
                    .statusBarsPadding()
                    .navigationBarsPadding()
                    .imePadding(),
        ) {
            // Every route below repeats the same scaffold wiring; only the destination passed to
            // the header and the content lambda differ.
            composable(AegisDestination.OPERATIONS.route) {
                AegisScreenScaffold(
                    uiState = uiState,
                    destination = AegisDestination.OPERATIONS,
                    viewModel = viewModel,
                    onNavigate = { navigateTo(currentDestination, navController, it) },
                    onOpenSignIn = { showSignInDialog = true },
                    onSignOut = {
                        GoogleAuthHelper.signOut(credentialManager, scope) {
                            // After GoogleAuthHelper runs this callback, the view model is told
                            // directly that nobody is signed in, rather than waiting only on the
                            // Firebase listener.
                            viewModel.onAuthStateChanged(null, null)
                        }
                    },
                ) {
                    operationsScreenContent(
                        uiState = uiState,
                        onNavigate = { navigateTo(currentDestination, navController, it) },
                    )
                }
            }
            composable(AegisDestination.INTAKE.route) {
                AegisScreenScaffold(
                    uiState = uiState,
                    destination = AegisDestination.INTAKE,
                    viewModel = viewModel,
                    onNavigate = { navigateTo(currentDestination, navController, it) },
                    onOpenSignIn = { showSignInDialog = true },
                    onSignOut = {
                        GoogleAuthHelper.signOut(credentialManager, scope) {
                            viewModel.onAuthStateChanged(null, null)
                        }
                    },
                ) {
                    // The trailing lambda is the intake screen's continue action, which always
                    // leads to the bedside route.
                    intakeScreenContent(uiState, viewModel) {
                        navigateTo(currentDestination, navController, AegisDestination.BEDSIDE)
                    }
                }
            }
            composable(AegisDestination.BEDSIDE.route) {
                AegisScreenScaffold(
                    uiState = uiState,
                    destination = AegisDestination.BEDSIDE,
                    viewModel = viewModel,
                    onNavigate = { navigateTo(currentDestination, navController, it) },
                    onOpenSignIn = { showSignInDialog = true },
                    onSignOut = {
                        GoogleAuthHelper.signOut(credentialManager, scope) {
                            viewModel.onAuthStateChanged(null, null)
                        }
                    },
                ) {
                    bedsideScreenContent(uiState, viewModel)
                }
            }
            composable(AegisDestination.INCIDENT_BOARD.route) {
                AegisScreenScaffold(
                    uiState = uiState,
                    destination = AegisDestination.INCIDENT_BOARD,
                    viewModel = viewModel,
                    onNavigate = { navigateTo(currentDestination, navController, it) },
                    onOpenSignIn = { showSignInDialog = true },
                    onSignOut = {
                        GoogleAuthHelper.signOut(credentialManager, scope) {
                            viewModel.onAuthStateChanged(null, null)
                        }
                    },
                ) {
                    incidentBoardScreenContent(
                        uiState = uiState,
                        viewModel = viewModel,
                        onOpenIntake = { navigateTo(currentDestination, navController, AegisDestination.INTAKE) },
                        onOpenBedsideForPatient = { patientId ->
                            viewModel.selectPatient(patientId)
                            navigateTo(currentDestination, navController, AegisDestination.BEDSIDE)
                        },
                    )
                }
            }
            composable(AegisDestination.PEDIATRIC.route) {
                AegisScreenScaffold(
                    uiState = uiState,
                    destination = AegisDestination.PEDIATRIC,
                    viewModel = viewModel,
                    onNavigate = { navigateTo(currentDestination, navController, it) },
                    onOpenSignIn = { showSignInDialog = true },
                    onSignOut = {
                        GoogleAuthHelper.signOut(credentialManager, scope) {
                            viewModel.onAuthStateChanged(null, null)
                        }
                    },
                ) {
                    pediatricScreenContent(uiState, viewModel)
                }
            }
            composable(AegisDestination.REGIONAL.route) {
                AegisScreenScaffold(
                    uiState = uiState,
                    destination = AegisDestination.REGIONAL,
                    viewModel = viewModel,
                    onNavigate = { navigateTo(currentDestination, navController, it) },
                    onOpenSignIn = { showSignInDialog = true },
                    onSignOut = {
                        GoogleAuthHelper.signOut(credentialManager, scope) {
                            viewModel.onAuthStateChanged(null, null)
                        }
                    },
                ) {
                    regionalScreenContent(uiState, viewModel)
                }
            }
        }
    }

    // The dialog is composed outside the NavHost, so it overlays whichever route is showing.
    if (showSignInDialog) {
        GoogleSignInSheetDialog(
            onDismiss = { showSignInDialog = false },
            onSignedIn = {
                showSignInDialog = false
                val user =
                    try {
                        // Once sign-in is done, the user is read back from Firebase; if Firebase
                        // is unavailable this is null and the view model receives a signed-out
                        // state.
                        Firebase.auth.currentUser
                    } catch (_: Exception) {
                        null
                    }
                viewModel.onAuthStateChanged(user?.uid, user?.email)
            },
        )
    }
}

/**
 * For example, going from INTAKE to BEDSIDE pops back to OPERATIONS, saving INTAKE's state, and
 * then pushes BEDSIDE, so Back from BEDSIDE returns to OPERATIONS. Opening INTAKE again later
 * restores its saved state. The stack is therefore never deeper than OPERATIONS plus one route.
 */
internal fun navigateTo(
    currentDestination: AegisDestination,
    navController: NavHostController,
    destination: AegisDestination,
) {
    // A tap on the route already showing does nothing; otherwise the pop-and-restore below would
    // rebuild the same screen.
    if (currentDestination == destination) return
    navController.navigate(destination.route) {
        popUpTo(AegisDestination.OPERATIONS.route) { saveState = true }
        // launchSingleTop stops a second copy of the target from being pushed when it is already
        // on top, for example after the OPERATIONS pop.
        launchSingleTop = true
        restoreState = true
    }
}

/**
 * Lays out the shared chrome and the route's content in one scrolling list, so the header scrolls
 * away with the content instead of staying pinned.
 */
@Composable
private fun AegisScreenScaffold(
    uiState: IncidentUiState,
    destination: AegisDestination,
    viewModel: IncidentViewModel,
    onNavigate: (AegisDestination) -> Unit,
    onOpenSignIn: () -> Unit,
    onSignOut: () -> Unit,
    content: LazyListScope.() -> Unit,
) {
    // On wide screens the list is capped at 680 dp and centered at the top; narrower screens fill
    // the width.
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopCenter) {
        LazyColumn(
            modifier = Modifier.widthIn(max = 680.dp).fillMaxSize(),
            contentPadding = PaddingValues(bottom = 24.dp),
        ) {
            // Fixed keys let the header and banner keep their item state as the list recomposes.
            // Screen content must not emit items with these same keys, because duplicate keys in a
            // LazyColumn throw.
            item(key = "shared_app_shell_header") {
                AegisAppShellHeader(
                    uiState = uiState,
                    currentDestination = destination,
                    onSelectNetworkMode = viewModel::setNetworkMode,
                    onNavigate = onNavigate,
                    onOpenSignIn = onOpenSignIn,
                    onSignOut = onSignOut,
                    onManualSync = viewModel::triggerManualSync,
                    onImportGuestRecords = viewModel::importGuestRecordsToAccount,
                )
            }
            // A null, empty or whitespace-only notice shows no banner. Dismissing it is left to
            // the view model through clearNoticeBanner.
            if (!uiState.noticeBanner.isNullOrBlank()) {
                item(key = "notice_banner") {
                    Row(
                        modifier =
                            Modifier
                                .fillMaxWidth()
                                .padding(horizontal = 14.dp, vertical = 4.dp)
                                .clip(RoundedCornerShape(10.dp))
                                .background(AegisColors.NeonMintSoft)
                                .border(1.dp, AegisColors.NeonMint.copy(alpha = 0.5f), RoundedCornerShape(10.dp))
                                .padding(start = 12.dp, top = 4.dp, end = 4.dp, bottom = 4.dp),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The weight of 1f lets long notice text wrap within the remaining width
                        // and keeps the close button from being pushed off the row.
                        Text(
                            text = uiState.noticeBanner,
                            color = AegisColors.Foreground,
                            style = MaterialTheme.typography.bodySmall,
                            modifier = Modifier.weight(1f),
                        )
                        IconButton(onClick = viewModel::clearNoticeBanner) {
                            Icon(Icons.Default.Close, contentDescription = null)
                        }
                    }
                }
            }
            // Screen content is appended after the header and banner in the same LazyListScope, so
            // screens emit list items rather than their own scroll containers.
            content()
        }
    }
}
