/*
 * Tests the team bank against the Vault economy, and team bounties from placing them to paying
 * them out, using scripted player commands, GUI clicks and chat input. Wallet amounts come from
 * the eco command and team balances from /nta setbalance, and each test then checks the amounts in
 * the chat replies and in the bank GUI. The bounty tests also go through the claim path after a
 * kill, and one of them changes bounties.yml and reloads the plug-in to switch what happens to a
 * killer with no team, then restores the file.
 */
package dev.elmetro.nexorateams.paper.bank;

import dev.elmetro.nexorateams.paper.TestServer;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** J20 team bank with the Vault economy, J24 bounties. */
class BankAndBountyTest {
    private static TestServer server;

    @BeforeAll
    static void start() {
        server = TestServer.start();
    }

    @AfterAll
    static void stop() {
        server.close();
    }

    @Test
    void depositsAndWithdrawsBetweenTheEconomyAndTheTeamBank() {
        server.team("amy", "Savers", "SAV");
        // amy's wallet starts at 500; depositing 200 leaves 300 in the wallet and 200 in the bank.
        server.run("eco amy 500", "amy: /team deposit 200").await("[amy] Deposited $200.00. Team balance: $200.00.");
        // The withdrawal moves 50 back, leaving 150 in the bank and 350 in the wallet.
        server.run("amy: /team withdraw 50").await("[amy] Withdrew $50.00. Team balance: $150.00.");
        server.run("amy: /team bank").await("[amy gui] 0: PLAYER_HEAD | 150.00");
        // "all" deposits the whole wallet: 350, which brings the bank to 150 + 350 = 500.
        server.run("amy: /team deposit all").await("[amy] Deposited $350.00. Team balance: $500.00.");
    }

    @Test
    void refusesBadAmountsShortFundsMembersAndRefundsAFailedDeposit() {
        server.team("bo", "Misers", "MIS");
        // The economy refuses to take 20 from a wallet holding 10, and its own error text is
        // passed on to the player.
        server.run("eco bo 10", "bo: /team deposit 20").await("[bo] Economy withdrawal failed: Insufficient funds");
        server.run("bo: /team withdraw 20").await("[bo] Insufficient team funds");
        server.run("bo: /team deposit -5").await("[bo] Amount must be positive");
        server.run("bo: /team withdraw ten").await("[bo] Invalid number: ten");
        server.run("bo: /team deposit").await("[bo] Usage: /team deposit <amount|all>");
        // bea joins Misers with the default member role, which cannot withdraw.
        server.run("join bea", "nta addmember Misers bea").await("[console] Member record updated");
        server.run("bea: /team withdraw 1").await("[bea] Your team role cannot perform this action");
        // The permission check applies to deposits as well; once the node is set to false, bea is
        // refused before any role check.
        server.run("perm bea nexorateams.bank false", "bea: /team deposit 1")
                .await("[bea] You do not have permission: nexorateams.bank");
        // The deposit fails because bud has no team.
        server.run("join bud", "eco bud 40", "bud: /team deposit 15").await("[bud] You are not in a team");
        server.team("bud", "Refunded", "REF");
        // bud still has all 40 after creating a team, which shows that the deposit of 15 that
        // failed left the wallet unchanged.
        server.run("bud: /team deposit all").await("[bud] Deposited $40.00.");
    }

    @Test
    void placesABountyThroughTheWizardAndPaysTheKillersTeam() {
        server.team("cal", "Hunters", "HUN").team("cod", "Quarry", "QRY").team("cy", "Killers", "KIL");
        // A balance of 20000 is more than enough for the 6000 bounty.
        server.run("nta setbalance Hunters 20000").await("[console] Balance updated");
        // Each awaited slot is the next button in the wizard, in order: open, choose target, pick
        // a result from the chat search, set amount, confirm.
        server.run("cal: /team bounty").await("[cal gui] 22: ");
        server.run("click cal 22").await("[cal gui] 47: ");
        server.run("click cal 47").await("[cal] Type a team name or tag in chat");
        // The name typed in chat is searched, and the matching team is listed at slot 0.
        server.run("cal: Quarry").await("[cal gui] 0: Quarry |");
        server.run("click cal 0").await("[cal gui] 35: ");
        server.run("click cal 35").await("[cal] Type the bounty amount in chat");
        server.run("cal: 6000").await("[cal gui] 40: ");
        server.run("click cal 40").await("[cal] Bounty of 6000.00 placed on Quarry.");
        // The active entry names cod as the target team's owner.
        server.run("cal: /team bounty active").await("[cal gui] 0: ACTIVE ʙᴏᴜɴᴛʏ | Target owner: cod | Reward: 6000.00");
        // Placing the bounty takes its reward from the bank at once: 20000 - 6000 = 14000.
        server.run("cal: /team bank").await("[cal gui] 0: PLAYER_HEAD | 14000.00");
        server.run("kill cy cod").await("[server] cod was slain by cy");
        // Settling gives the bounty payout after the kill time to finish before cy's bank is read.
        server.settle();
        // The reward goes to the bank of the killer's team, which started at 0.
        server.run("cy: /team bank").await("[cy gui] 0: PLAYER_HEAD | 6000.00");
        server.run("cal: /team bounty history").await("[cal gui] 0: COMPLETED ʙᴏᴜɴᴛʏ |");
    }

    @Test
    void cancelsABountyAndRefundsTheTeamBank() {
        server.team("dee", "Stalkers", "STK").team("dim", "Hunted", "HTD");
        server.run("nta setbalance Stalkers 8000").await("[console] Balance updated");
        // The create subcommand fills in the wizard directly and opens it at the confirm screen.
        server.run("dee: /team bounty create Hunted 5000").await("[dee gui] 40: ");
        server.run("dee: /team bounty confirm").await("[dee] Bounty of 5000.00 placed on Hunted.");
        server.run("dee: /team bounty active").await("[dee gui] 0: ACTIVE");
        // Only the screen title is awaited; the bank and history checks below show that this click
        // on the active bounty cancelled it.
        server.run("click dee 0").await("[dee gui] title:");
        // The bank is back to 8000, so the 5000 taken when the bounty was placed was refunded in
        // full.
        server.run("dee: /team bank").await("[dee gui] 0: PLAYER_HEAD | 8000.00");
        server.run("dee: /team bounty history").await("[dee gui] 0: CANCELLED");
    }

    @Test
    void refusesIncompleteSmallUnaffordableAndMemberBounties() {
        server.team("eli", "Chasers", "CHS").team("emu", "Prey", "PRY");
        server.run("nta setbalance Chasers 6000").await("[console] Balance updated");
        // Confirm is refused while no target has been chosen.
        server.run("eli: /team bounty confirm").await("[eli] Select a target team first.");
        server.run("eli: /team bounty create Nowhere 5000").await("[eli] Target team not found");
        server.run("eli: /team bounty amount -5").await("[eli] Enter a positive bounty amount");
        server.run("eli: /team bounty create Prey 100").await("[eli gui] 40: ");
        // The amount is checked against the configured range only at confirm time, not when the
        // bounty is created.
        server.run("eli: /team bounty confirm").await("[eli] Bounty amount must be between 5000.00 and 5000000.00");
        server.run("eli: /team bounty create Prey 7000").await("[eli gui] 40: ");
        // 7000 is within the range but more than the 6000 in the bank.
        server.run("eli: /team bounty confirm").await("[eli] Insufficient team bank funds");
        server.run("join eva", "nta addmember Chasers eva").await("[console] Member record updated");
        server.run("eva: /team bounty create Prey 5000").await("[eva gui] 40: ");
        // eva, added with the default member role, can fill in the wizard but cannot confirm.
        server.run("eva: /team bounty confirm").await("[eva] Your team role cannot create bounties");
        // Cancel with no argument is refused when no bounty is selected.
        server.run("eli: /team bounty cancel").await("[eli] Select a bounty to cancel");
    }

    @Test
    void aTeamlessKillerIsIgnoredOrPaidPersonallyAsConfigured() throws Exception {
        server.team("fly", "Bankers", "BNK").team("fog", "Marked", "MRK");
        server.run("nta setbalance Bankers 5000").await("[console] Balance updated");
        server.run("fly: /team bounty create Marked 5000").await("[fly gui] 40: ");
        server.run("fly: /team bounty confirm").await("placed on Marked");
        // fez joins without a team; settling lets the join complete before the kill.
        server.run("join fez").settle();
        // Under IGNORE, the kill pays nothing, and the bounty stays active for the next kill.
        server.run("kill fez fog").await("[fez] You need a team to claim bounties.");
        Path bounties = server.folder().resolve("bounties.yml");
        String original = Files.readString(bounties);
        // The file is edited on disk and picked up by the reload below; the finally block puts
        // back the original text and reloads again, so the other tests run with IGNORE.
        Files.writeString(bounties, original.replace("killer-without-team: IGNORE",
                "killer-without-team: PERSONAL_BALANCE"));
        try {
            server.run("nta reload").await("[console] Reloaded");
            server.run("kill fez fog").await("[fez] Bounty claimed: 5000.00 was added to your balance");
            server.team("fez", "Payees", "PAY");
            // fez's wallet holds the 5000 reward, which the deposit moves into fez's new team;
            // this reply formats the amount with a thousands separator.
            server.run("fez: /team deposit all").await("[fez] Deposited $5,000.00.");
        } finally {
            Files.writeString(bounties, original);
            server.run("nta reload").await("[console] Reloaded");
        }
    }
}
